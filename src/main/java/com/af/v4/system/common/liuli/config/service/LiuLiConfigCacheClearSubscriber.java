/*
 * Subscribes to the Redis topic Topic_LiuLi_ClearCache. For each JSON message with namespaceName,
 * environment and configName, it deletes both cached copies of that config, the one read with
 * parent configs and the one read without, from Redis and from LiuLiConfigService's static local
 * cache. The tenant comes from ApplicationUtils rather than from the message, so an instance
 * clears only its own tenant's keys.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.redis.RedisService;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 琉璃配置缓存清理订阅：收到 LiuLiConfigService.removeCache 发布的消息后，清理本地缓存和Redis中的该配置
 */
@Component
public class LiuLiConfigCacheClearSubscriber {

    public LiuLiConfigCacheClearSubscriber(RedisService redisService, ApplicationUtils applicationUtils) {
        redisService.getTopic("Topic_LiuLi_ClearCache").addListener(JSONObject.class, (channel, message) -> {
            // 加载和不加载父级配置的两份缓存都清理
            for (Boolean shouldGetConfigByParent : new Boolean[]{true, false}) {
                // The key is built with the same LiuLiConfigService helpers used when caching, so
                // a change to getConfigCacheKey or getConfigCacheName also changes which entries
                // get cleared here.
                String configCacheKey = LiuLiConfigService.getConfigCacheKey(applicationUtils.getTenantName(),
                        message.getString("namespaceName"), message.getString("environment"),
                        LiuLiConfigService.getConfigCacheName(message.getString("configName"), shouldGetConfigByParent));
                // 先清Redis再清本地缓存，免得其间的读取把Redis中的旧配置放回本地缓存
                redisService.delete(configCacheKey);
                LiuLiConfigService.getLiuliConfigLocalCache().remove(configCacheKey);
            }
        });
    }
}
