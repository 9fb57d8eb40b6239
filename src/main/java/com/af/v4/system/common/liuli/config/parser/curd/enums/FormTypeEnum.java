/*
 * Field content types are parsed by exact, case-sensitive constant name, so "STRING" matches and
 * "string" gives null. getValue returns the name, which FormBuildUtil uses as the default
 * contentType.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.Arrays;

/**
 * 字段内容类型（表单项类型）
 */
public enum FormTypeEnum {
    STRING, NUMBER, BOOLEAN, DATETIME, DATE, TEXTAREA, SELECT, CHECKBOX, SUGGEST, FILE, IMAGE, RADIO, TREE_SELECT, CASCADER;

    /**
     * @param value 配置中的contentType
     * @return 字段内容类型，不存在时为null
     */
    public static FormTypeEnum toType(String value) {
        return Arrays.stream(values()).filter(item -> item.name().equals(value)).findFirst().orElse(null);
    }

    public String getValue() {
        return name();
    }
}
