package com.af.v4.system.common.core.enums;

/**
 * 替身：af-v4 公共核心模块的运行环境，只含本库用到的值
 */
public enum EnvType {
    /**
     * 开发环境
     */
    DEV("dev"),
    /**
     * 生产环境（部署后的服务）
     */
    PROD("prod");

    private final String value;

    EnvType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
