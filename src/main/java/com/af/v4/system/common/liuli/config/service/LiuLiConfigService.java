/*
 * Resolves JSON configuration for the current tenant, application and environment through a
 * layered lookup: a 200-entry process-local LRU cache, then Redis, then the "af-system" remote
 * logic service used as a database, and finally an HTTP pull from the cloud center. The nested
 * callbacks in the three-argument get chain these layers so each one runs only when the previous
 * one misses. Content pulled from the cloud gets `$globalProp` and `$configProp` entries and is
 * optionally parsed by a type-specific parser. It is then written back to the caches and the
 * database. In the DEV environment Redis and the database are skipped at every step, so only the
 * local cache and the cloud are used. A missing config either becomes a cached placeholder that
 * callers see as null, or a ServiceException.
 */
package com.af.v4.system.common.liuli.config.service;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.LRUCache;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.redisson.api.RTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 琉璃配置服务
 */
@Service
public class LiuLiConfigService {
    /**
     * Reserved name meaning "every config in the namespace": for it the cloud request omits
     * configName, the whole response data becomes the content, and getAll reads that content's
     * "value" array.
     */
    public final static String NAMESPACE_CONFIGS_KEY = "_nameSpaceGroup_";
    /**
     * 本地缓存
     */
    private final static LRUCache<String, JSONObject> LIULI_CONFIG_LOCAL_CACHE = CacheUtil.newLRUCache(200);
    /**
     * 云端拉取地址
     */
    private final static String GET_CONFIG_PATH = "/af-liuli/logic/openapi/getConfigByClient";
    /**
     * 日志
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(LiuLiConfigService.class);
    /**
     * 当前环境
     */
    private static EnvType envType = null;


    /**
     * 琉璃工具注入
     */
    private final LiuLiUtil liuLiUtil;
    /**
     * 应用上下文注入
     */
    private final ApplicationUtils applicationUtils;
    /**
     * Redis工具
     */
    private final RedisService redisService;
    /**
     * 动态Feign客户端工厂
     */
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;

    /**
     * The environment is stored in a static field, so each construction overwrites it for every
     * instance; the cache and database helpers read that shared value.
     */
    public LiuLiConfigService(LiuLiUtil liuLiUtil,
                              ApplicationUtils applicationUtils,
                              RedisService redisService,
                              DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory) {
        this.liuLiUtil = liuLiUtil;
        this.applicationUtils = applicationUtils;
        this.redisService = redisService;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        // 初始化环境变量
        LiuLiConfigService.envType = applicationUtils.getEnvType();
    }

    /**
     * 获取配置缓存key
     *
     * @param tenantName    租户名称
     * @param namespaceName 命名空间名称
     * @param environment   环境
     * @param configName    配置名
     * @return key
     */
    public static String getConfigCacheKey(String tenantName, String namespaceName, String environment, String configName) {
        // Example: tenant "t1", namespace "app", environment "dev", name "menu@self" give
        // "LiuLiConfigCache@t1_app_dev_menu@self"; the same key is used for the local cache, Redis
        // and the Redis lock.
        return "LiuLiConfigCache@" + tenantName + "_" + namespaceName + "_" + environment + "_" + configName;
    }

    /**
     * 获取配置在缓存和数据库中的名称（不加载父级配置的另行存放）
     *
     * @param configName              配置名
     * @param shouldGetConfigByParent 是否加载父级配置
     * @return 名称
     */
    public static String getConfigCacheName(String configName, Boolean shouldGetConfigByParent) {
        // Configs loaded without their parent get a separate "@self" name, e.g. "menu" becomes
        // "menu@self", so the two variants never share a cache or database entry; a null flag
        // fails on unboxing with NullPointerException.
        return shouldGetConfigByParent ? configName : configName + "@self";
    }

    /**
     * Returns the shared static cache itself, so callers can read or evict entries across all
     * instances.
     */
    public static LRUCache<String, JSONObject> getLiuliConfigLocalCache() {
        return LIULI_CONFIG_LOCAL_CACHE;
    }

    /**
     * 获取配置
     *
     * @param configName 指定配置名,获取全部配置为_nameSpaceGroup_
     * @return 配置信息
     */
    public JSONObject get(String configName) {
        // Does not throw when the config is missing and returns null instead; parent loading is
        // on, via the two-argument overload.
        return get(configName, false);
    }

    /**
     * 获取配置（不加载父级配置）
     *
     * @param configName 指定配置名,获取全部配置为_nameSpaceGroup_
     * @return 配置信息
     */
    public JSONObject getBySelf(String configName) {
        // Missing configs yield null; the result is cached under the "@self" name.
        return get(configName, false, false);
    }

    /**
     * 获取全部配置
     *
     * @return 配置信息
     */
    public JSONObject getAll() {
        return this.getAll(false);
    }

    /**
     * 获取指定配置
     *
     * @param configName                        配置名
     * @param isThrowExceptionOnConfigNotFound  是否允许抛出异常
     * @param shouldGetConfigByParent 是否加载父级配置
     * @return 配置信息
     */
    public JSONObject get(String configName,
                          Boolean isThrowExceptionOnConfigNotFound,
                          Boolean shouldGetConfigByParent) {
        // The "@self"-suffixed name is used for every cache and database step, while the cloud
        // request below still receives the plain configName plus the flag.
        String cacheName = getConfigCacheName(configName, shouldGetConfigByParent);
        // On a cache miss, the Redis lock on the full cache key serializes loading across
        // processes; inside the lock the cache is checked again, so a caller that waited while
        // another filled the entry returns it without touching the database or cloud.
        JSONObject configInfo = this.getConfigByCache(
                cacheName,
                key -> {
                    // 不存在缓存去获取(使用Redis全局锁)
                    return redisService.lock(key, () -> {
                        // 再获取一次缓存是否存在（加锁后存在缓存直接返回）
                        return this.getConfigByCache(
                                cacheName,
                                key2 -> {
                                    // 缓存也不存在则从数据库获取
                                    return this.getConfigByDatabase(
                                            cacheName,
                                            () -> {
                                                // 数据库不存在则去琉璃中心获取
                                                return this.getConfigByRequest(configName, shouldGetConfigByParent, result -> {
                                                    // 不允许抛出异常则记录错误日志，并写入空对象
                                                    if (!isThrowExceptionOnConfigNotFound) {
                                                        // Not-found path with exceptions disabled: the
                                                        // placeholder is cached under the cache name so
                                                        // later calls stop at the cache instead of calling
                                                        // the cloud again, and the null returned here passes
                                                        // back up through every layer to the caller.
                                                        LOGGER.warn("获取配置失败，相关信息：" + result);
                                                        String tenantName = applicationUtils.getTenantName();
                                                        String namespaceName = applicationUtils.getApplicationName();
                                                        String environment = applicationUtils.getEnvType().getValue();
                                                        // In the local cache the stored object is the SELF
                                                        // instance, so the instanceof check at the end of
                                                        // this method turns a later cache hit into null.
                                                        this.addCache(tenantName, namespaceName, environment, cacheName, EmptyJSONObject.SELF);
                                                        // A null isThrowExceptionOnConfigNotFound fails on
                                                        // unboxing in the condition above; when false, the
                                                        // ServiceException below is skipped.
                                                        return null;
                                                    }
                                                    // 如果不允许空配置则直接抛出异常
                                                    throw new ServiceException(result.getMsg(), result.getCode());
                                                }, true);
                                            }
                                    );
                                }
                        );
                    });
                }
        );
        // 获得真实的空配置则替换为Null
        return (configInfo instanceof EmptyJSONObject) ? null : configInfo;
    }

    /**
     * 获取指定配置
     *
     * @param configName                        配置名
     * @param isThrowExceptionOnConfigNotFound  是否允许抛出异常
     * @return 配置信息
     */
    public JSONObject get(String configName,
                          Boolean isThrowExceptionOnConfigNotFound) {
        // Defaults to loading parent configuration, which is what get(String) reaches with
        // exceptions disabled.
        return get(configName, isThrowExceptionOnConfigNotFound, true);
    }

    /**
     * 获取全部配置内容
     *
     * @param isThrowExceptionOnConfigNotFound 当找不到的时候是否允许抛出异常
     * @return 配置内容
     */
    public JSONObject getAll(Boolean isThrowExceptionOnConfigNotFound) {
        // Parent loading is always on here; with exceptions disabled a missing group yields null
        // and so an empty result.
        JSONObject configGroup = get(NAMESPACE_CONFIGS_KEY, isThrowExceptionOnConfigNotFound, true);
        // A found group must hold a "value" array, otherwise getJSONArray throws JSONException.
        JSONArray configs = configGroup != null ? configGroup.getJSONArray("value") : new JSONArray();
        JSONObject result = new JSONObject();
        // Each element is flattened to name → content, e.g. [{"name":"a","content":{"x":1}}] gives
        // {"a":{"x":1}}; a repeated name keeps the last content and a missing name or non-object
        // content throws.
        configs.forEach(value -> {
            JSONObject valueObj = (JSONObject) value;
            result.put(valueObj.getString("name"), valueObj.getJSONObject("content"));
        });
        return result;
    }

    /**
     * 缓存中获取配置
     *
     * @param configName       配置名
     * @param notFoundFun      不存在缓存的后步操作
     * @return                 配置信息
     */
    private JSONObject getConfigByCache(String configName, Function<String, JSONObject> notFoundFun) {
        String tenantName = this.applicationUtils.getTenantName();
        String namespaceName = this.applicationUtils.getApplicationName();
        // configName here is already the cache name, so the "@self" suffix becomes part of the
        // key.
        String configCacheKey = LiuLiConfigService.getConfigCacheKey(tenantName, namespaceName, envType.getValue(), configName);
        // 从本地缓存中获取
        JSONObject configContent = LiuLiConfigService.LIULI_CONFIG_LOCAL_CACHE.get(configCacheKey);
        LOGGER.warn("从本地缓存获取[{}]", configContent);
        // Redis is consulted only outside DEV and only on a local miss; a Redis hit is returned
        // without being copied into the local cache here.
        if (envType != EnvType.DEV && configContent == null) {
            // 从Redis中获取
            configContent = redisService.get(configCacheKey);
            // A null from both caches, including Redis holding nothing for the key, hands the full
            // cache key to the fallback, which the caller uses as the lock key.
            LOGGER.warn("从REDIS缓存获取[{}]", configContent);
        }
        // 如果不存在则执行不存在的后续操作（缓存不存在）
        return configContent != null ? configContent : notFoundFun.apply(configCacheKey);
    }

    /**
     * 数据库中获取配置
     *
     * @param configName       配置名
     * @param notFoundFun      不存在缓存的后步操作
     * @return                 配置信息
     */
    private JSONObject getConfigByDatabase(String configName, Supplier<JSONObject> notFoundFun) {
        // 如果是开发环境就直接请求远端
        if (envType == EnvType.DEV) return notFoundFun.get();
        // 获取租户名
        String tenantName = this.applicationUtils.getTenantName();
        // 获取命名空间名
        String namespaceName = this.applicationUtils.getApplicationName();
        // 获取环境
        String environment = this.applicationUtils.getEnvType().getValue();
        // 创建参数
        JSONObject params = new JSONObject();
        // The request is keyed by the cache name, so "@self" entries are stored and fetched
        // separately in the database.
        params.put("tenantName", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);
        // af-system
        try {
            // 获取远程逻辑服务
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");
            // Calls the remote logic "getLiuLiConfig" on "af-system" with the parameters as a JSON
            // string.
            R<Object> result = remoteLogicService.run("getLiuLiConfig", params.toString(), "inner");
            // A non-200 status is only logged; control then falls through to the cloud fetch at
            // the end.
            if (result.getCode() != 200) {
                LOGGER.error("服务请求出错，状态码：{}，错误原因：{}", result.getCode(), result.getMsg());
            } else {
                // 解析json字符串
                String contentStr = result.parseResponseJson().getJSONObject("data").optString("content", null);
                // 不为null可以直接放入缓存并返回
                if (contentStr != null) {
                    // A null or absent "content" skips this branch and also falls through to the
                    // cloud fetch.
                    LOGGER.warn("从数据库缓存获取[{}]", contentStr);
                    // The stored string is parsed and written to the local and Redis caches, so
                    // the next lookup stops at the cache layer.
                    JSONObject content = new JSONObject(contentStr);
                    // 放入缓存中
                    this.addCache(tenantName, namespaceName, environment, configName, content);
                    return content;
                }
            }
        } catch (Throwable e) {
            // Any failure, including a malformed content string or a missing "data" object, is
            // swallowed here so the lookup still reaches the cloud.
            LOGGER.error("af-system服务请求失败:" + e.getMessage());
        }
        // 如果不存在则执行不存在的后续操作
        return notFoundFun.get();
    }

    /**
     * 云端拉取配置
     *
     * @param configName        配置名
     * @param notFoundFun       不存在于缓存执行的操作
     * @param isPrecompile      是否编译配置文件
     * @return                  配置信息
     */
    private JSONObject getConfigByRequest(String configName, Boolean shouldGetConfigByParent, Function<R<JSONObject>, JSONObject> notFoundFun, Boolean isPrecompile) {
        // 获取租户名
        String tenantName = this.applicationUtils.getTenantName();
        // 获取命名空间名
        String namespaceName = this.applicationUtils.getApplicationName();
        // 环境
        String environment = this.applicationUtils.getEnvType().getValue();
        // 判断是否为获取全部
        boolean hasConfigName = !Objects.equals(configName, NAMESPACE_CONFIGS_KEY);
        // 拉取参数
        JSONObject params = new JSONObject();
        // The tenant name is sent under the "tenantUUID" key.
        params.put("tenantUUID", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        // The flag is sent so the cloud decides whether to merge parent configuration.
        params.put("shouldGetConfigByParent", shouldGetConfigByParent);
        // 不是获取所有配置则带上配置名
        if (hasConfigName) params.put("configName", configName);
        // 云端拉取地址
        String requestPath = this.liuLiUtil.getCloudUrl() + GET_CONFIG_PATH;
        LOGGER.warn("将要从琉璃中心获取[{}]", requestPath);
        // 发送请求
        String cloudConfig = RestTools.post(requestPath, params);
        // The raw response body is parsed into R below; a body that is not a JSON object throws
        // JSONException before the status check.
        LOGGER.warn("从琉璃中心获取内容[{}]", cloudConfig);
        // 解析结果
        R<JSONObject> result = R.build(new JSONObject(cloudConfig));
        // 状态正常则解析数据
        if (result.getCode() == 200) {
            // For a named config the content is data.content; for the group key it is data itself,
            // so the metadata is added directly to data. `$globalProp` falls back to the string
            // "null" for a missing module, version, tenant or namespace. For the group key
            // `$configProp` is null, and org.json's put with null removes the key. Precompilation
            // runs only for named configs.
            JSONObject data = result.getData();
            // 配置内容
            JSONObject content = hasConfigName ? data.getJSONObject("content") : data;
            // 获取当前模块
            String module = data.optString("module", "null");
            // 当前版本
            String version = data.optString("version", "null");
            // 租户信息
            JSONObject tenant = data.optJSONObject("tenant");
            // 命名空间信息
            JSONObject namespace = data.optJSONObject("namespace");
            // 全局配置
            content.put("$globalProp", new JSONObject()
                    .put("module", module)
                    .put("environment", environment)
                    .put("version", version)
                    .put("namespaceName", namespace != null ? namespace.getString("f_namespace_name") : "null")
                    .put("tenantAlias", tenant != null ? tenant.getString("f_tenant_uuid") : "null")
            );
            // 是否获取属性配置
            JSONObject configProp = hasConfigName ? data.optJSONObject("configProps") : null;
            // 属性配置
            content.put("$configProp", configProp);
            // 是否预编译
            if (isPrecompile && hasConfigName) {
                // 获取视图配置类型
                LiuLiConfigTypeEnum type = LiuLiConfigTypeEnum.toType(data.getString("type"));
                // 获取解析器并重新解析内容（预编译）
                content = ConfigParser.build(type).parse(content);
            }
            // 未预编译的内容直接返回，不放入缓存和数据库
            if (!isPrecompile) return content;
            // Reached only when isPrecompile is true; the result is stored under the cache name in
            // the caches first and then the database, so a failed database write still leaves the
            // caches filled.
            String cacheName = getConfigCacheName(configName, shouldGetConfigByParent);
            // 放入缓存中
            this.addCache(tenantName, namespaceName, environment, cacheName, content);
            // 放入数据库中
            this.addDatabase(tenantName, namespaceName, environment, cacheName, content);
            // 返回内容
            return content;
        }
        // 如果不存在则执行不存在的后续操作
        return notFoundFun.apply(result);
    }

    /**
     * 获取最新配置（直接从琉璃中心拉取）
     *
     * @param configName 配置名
     * @return 配置信息
     */
    public JSONObject getNativeConfigByRequest(String configName) {
        // Always fetches with parent loading, returns the content unparsed and uncached, and turns
        // any non-200 status into a ServiceException.
        return this.getConfigByRequest(configName, true, result -> {
            throw new ServiceException(result.getMsg(), result.getCode());
        }, false);
    }

    /**
     * 放入本地和Redis缓存中
     *
     * @param tenantName    租户名
     * @param namespaceName 命名空间名
     * @param environment   环境
     * @param configName    配置名
     * @param content       内容
     */
    public void addCache(String tenantName, String namespaceName, String environment, String configName, JSONObject content) {
        String configCacheKey = getConfigCacheKey(tenantName, namespaceName, environment, configName);
        // The local cache is written in every environment; Redis is written only outside DEV,
        // matching the read path in getConfigByCache.
        LiuLiConfigService.LIULI_CONFIG_LOCAL_CACHE.put(configCacheKey, content);
        if (envType != EnvType.DEV) {
            redisService.set(configCacheKey, content);
        }
    }

    /**
     * 放入数据库
     *
     * @param tenantName    租户名
     * @param namespaceName 命名空间名
     * @param environment   环境
     * @param configName    配置名
     * @param content       内容
     */
    public void addDatabase(String tenantName, String namespaceName, String environment, String configName, JSONObject content) {
        // In DEV no database write happens, matching the lookup that skips the database in DEV.
        if (envType == EnvType.DEV) return;
        // 创建参数
        JSONObject params = new JSONObject();
        params.put("tenantName", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);
        // The content is embedded as a JSON object inside the parameters and sent as one string.
        params.put("configContent", content);
        // 添加到数据库
        try {
            // 获取远程逻辑服务
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");
            // The service result is ignored; only exceptions are noticed.
            remoteLogicService.run("addLiuLiConfig", params.toString(), "inner");
        } catch (Throwable e) {
            // Failures are logged and swallowed, so a failed database write never fails the lookup
            // that triggered it.
            LOGGER.error("服务请求失败:" + e.getMessage());
        }
    }

    /**
     * 清理本地缓存和Redis
     *
     * @param namespaceName 配置中心namespace
     * @param environment   当前环境
     * @param configName    配置名称
     */
    public void removeCache(String namespaceName, String environment, String configName) {
        // Neither cache is cleared here; the namespace, environment and name are published
        // asynchronously on this Redis topic and the method returns without waiting.
        RTopic clientTopic = redisService.getTopic("Topic_LiuLi_ClearCache");
        clientTopic.publishAsync(new JSONObject().put("namespaceName", namespaceName).put("environment", environment).put("configName", configName));
    }

    /**
     * 空配置占位对象
     */
    private static class EmptyJSONObject extends JSONObject {
        /**
         * A single shared instance marks a known-missing config in the cache; get checks it by
         * type and returns null rather than an empty object.
         */
        public final static EmptyJSONObject SELF = new EmptyJSONObject();
    }

}
