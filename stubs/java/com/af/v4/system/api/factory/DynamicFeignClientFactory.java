package com.af.v4.system.api.factory;

import com.af.v4.system.common.core.domain.R;

import java.nio.charset.StandardCharsets;

import feign.Feign;
import feign.Util;
import org.json.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 替身：af-v4 的动态 Feign 客户端工厂，由 feign-core 按配置项 feign.{服务名}.url 构建服务的客户端，响应解析为 R
 *
 * @param <T> 客户端类型
 */
@Component
public class DynamicFeignClientFactory<T> {
    private final Environment environment;

    public DynamicFeignClientFactory(Environment environment) {
        this.environment = environment;
    }

    public T getFeignClient(Class<T> clientClass, String serviceName) {
        return Feign.builder()
                .decoder((response, type) -> R.build(new JSONObject(Util.toString(response.body().asReader(StandardCharsets.UTF_8)))))
                .target(clientClass, environment.getRequiredProperty("feign." + serviceName + ".url"));
    }
}
