/*
 * Reads the config-center URL from the Spring Environment. getRequiredProperty throws
 * IllegalStateException when liuli.cloud-url is unset, rather than returning null.
 */
package com.af.v4.system.common.liuli.utils;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 琉璃工具
 */
@Component
public class LiuLiUtil {
    private final Environment environment;

    public LiuLiUtil(Environment environment) {
        this.environment = environment;
    }

    /**
     * @return 琉璃中心地址（配置项 liuli.cloud-url）
     */
    public String getCloudUrl() {
        return environment.getRequiredProperty("liuli.cloud-url");
    }
}
