/*
 * Keeps one parser per config type in a static map, filled as each parser is constructed, and
 * hands out the parser for a type, falling back to one that returns the config unchanged.
 */
package com.af.v4.system.common.liuli.config;

import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 配置解析器，每种配置类型一个，创建时按类型登记
 */
public abstract class ConfigParser {
    /**
     * 已登记的解析器
     */
    private static final Map<LiuLiConfigTypeEnum, ConfigParser> PARSERS = new HashMap<>();
    /**
     * 没有解析器的配置类型：内容原样返回
     */
    private static final ConfigParser NATIVE_PARSER = new ConfigParser() {
        @Override
        public LiuLiConfigTypeEnum getType() {
            return null;
        }

        @Override
        public JSONObject parse(JSONObject config) {
            return config;
        }
    };

    protected ConfigParser() {
        // PARSERS is declared before NATIVE_PARSER, so the map exists when this runs.
        // NATIVE_PARSER registers under the null key, and a second parser of one type replaces the
        // first.
        PARSERS.put(getType(), this);
    }

    /**
     * 获取配置类型的解析器
     *
     * @param type 配置类型
     * @return 解析器
     */
    public static ConfigParser build(LiuLiConfigTypeEnum type) {
        return PARSERS.getOrDefault(type, NATIVE_PARSER);
    }

    /**
     * @return 解析的配置类型
     */
    public abstract LiuLiConfigTypeEnum getType();

    /**
     * 解析（预编译）配置
     *
     * @param config 配置内容
     * @return 解析结果
     */
    public abstract JSONObject parse(JSONObject config);
}
