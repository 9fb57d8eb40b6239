/*
 * Reads the tenant, the application name and the environment from the Spring Environment. The two
 * getters throw IllegalStateException when their property is unset.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 应用上下文工具：租户、应用（琉璃命名空间）和当前环境
 */
@Component
public class ApplicationUtils {
    private final Environment environment;

    public ApplicationUtils(Environment environment) {
        this.environment = environment;
    }

    /**
     * @return 租户名称（配置项 tenant.name）
     */
    public String getTenantName() {
        return environment.getRequiredProperty("tenant.name");
    }

    /**
     * @return 应用名称，即琉璃命名空间（配置项 spring.application.name）
     */
    public String getApplicationName() {
        return environment.getRequiredProperty("spring.application.name");
    }

    /**
     * @return 当前环境（激活的profile，配置项 spring.profiles.active）
     */
    public EnvType getEnvType() {
        // Only the first active profile counts: "prod" becomes "PROD" for EnvType.valueOf, which
        // throws if no constant matches. Having no active profile throws an index exception.
        return EnvType.valueOf(environment.getActiveProfiles()[0].toUpperCase());
    }
}
