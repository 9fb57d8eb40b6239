/*
 * Query operators are parsed by exact constant name, so "NOT_LIKE" gives NOT_LIKE while "not_like"
 * or null gives null. getValue returns the name, so a value round-trips through toType.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.Arrays;

/**
 * 查询方式
 */
public enum QueryTypeEnum {
    EQUALS, NOT_EQUALS, GREATER, GREATER_EQUALS, LESS, LESS_EQUALS, LIKE, BETWEEN, NOT_LIKE, IN, NOT_IN, IS_NULL, IS_NOT_NULL;

    /**
     * @param value 配置中的查询方式
     * @return 查询方式，不存在时为null
     */
    public static QueryTypeEnum toType(String value) {
        return Arrays.stream(values()).filter(item -> item.name().equals(value)).findFirst().orElse(null);
    }

    public String getValue() {
        return name();
    }
}
