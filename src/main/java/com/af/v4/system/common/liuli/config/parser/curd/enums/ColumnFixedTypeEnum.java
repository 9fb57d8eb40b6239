/*
 * Fixed-column sides are matched on their lowercase value, not on the constant name: "left" gives
 * LEFT, while "LEFT" or null gives null.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.Arrays;

/**
 * 表格固定列的位置
 */
public enum ColumnFixedTypeEnum {
    LEFT("left"), RIGHT("right");

    private final String value;

    ColumnFixedTypeEnum(String value) {
        this.value = value;
    }

    /**
     * @param value 配置中的固定列位置
     * @return 固定列位置，不存在时为null
     */
    public static ColumnFixedTypeEnum toType(String value) {
        return Arrays.stream(values()).filter(item -> item.value.equals(value)).findFirst().orElse(null);
    }
}
