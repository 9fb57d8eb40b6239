/*
 * Field purposes for silent add are parsed by exact constant name: "JUST_KEY" gives JUST_KEY, and
 * unknown or null text gives null.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.Arrays;

/**
 * 静默新增场景下的字段用途
 */
public enum SilencePurposeEnum {
    EMPTY_ENTITY, CLEAR_ENTITY, JUST_KEY, PRE_ENTITY, CUSTOMIZE;

    /**
     * @param value 配置中的字段用途
     * @return 字段用途，不存在时为null
     */
    public static SilencePurposeEnum toType(String value) {
        return Arrays.stream(values()).filter(item -> item.name().equals(value)).findFirst().orElse(null);
    }
}
