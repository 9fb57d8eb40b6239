/*
 * Maps config-center type names to types by exact, case-sensitive name: "CRUD_FORM" gives
 * CRUD_FORM, and anything else gives null.
 */
package com.af.v4.system.common.liuli.config.enums;

import java.util.Arrays;

/**
 * 琉璃配置类型
 */
public enum LiuLiConfigTypeEnum {
    /**
     * CRUD表单
     */
    CRUD_FORM;

    /**
     * @param type 琉璃中心的配置类型
     * @return 配置类型，未知时为null
     */
    public static LiuLiConfigTypeEnum toType(String type) {
        return Arrays.stream(values()).filter(item -> item.name().equals(type)).findFirst().orElse(null);
    }
}
