/*
 * Table column slot types are matched on their camel-case value rather than the constant name. For
 * example, "dateTime" gives DATE_TIME, while "DATE_TIME" or null gives null.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.Arrays;

/**
 * 表格列的插槽类型
 */
public enum SlotTypeEnum {
    /**
     * 超长省略
     */
    ELLIPSIS("ellipsis"),
    /**
     * 日期时间
     */
    DATE_TIME("dateTime"),
    /**
     * 徽标
     */
    BADGE("badge"),
    /**
     * 行内操作
     */
    ACTION("action");

    private final String value;

    SlotTypeEnum(String value) {
        this.value = value;
    }

    /**
     * @param value 配置中的插槽类型
     * @return 插槽类型，不存在时为null
     */
    public static SlotTypeEnum toType(String value) {
        return Arrays.stream(values()).filter(item -> item.value.equals(value)).findFirst().orElse(null);
    }
}
