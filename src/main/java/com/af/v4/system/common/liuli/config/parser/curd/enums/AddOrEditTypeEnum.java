/*
 * Add/edit scenes are parsed by exact constant name. getValue returns that same name, so
 * toType(x.getValue()) gives x back, and unknown or null text gives null.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.Arrays;

/**
 * 新增/修改场景
 */
public enum AddOrEditTypeEnum {
    ALL, ONLY_ADD, ONLY_EDIT, NO, SILENCE_ADD;

    /**
     * @param value 配置中的新增/修改场景
     * @return 新增/修改场景，不存在时为null
     */
    public static AddOrEditTypeEnum toType(String value) {
        return Arrays.stream(values()).filter(item -> item.name().equals(value)).findFirst().orElse(null);
    }

    public String getValue() {
        return name();
    }
}
