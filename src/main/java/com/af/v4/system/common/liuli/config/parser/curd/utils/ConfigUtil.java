package com.af.v4.system.common.liuli.config.parser.curd.utils;

/**
 * 配置工具
 */
public class ConfigUtil {
    /**
     * 规范配置中的表名、关联SQL或列key：去掉首尾空白，连续空白变为一个空格（第一个空格分隔表名与别名）
     *
     * @param key 配置文本
     * @return 规范后的文本
     */
    public static String parseKey(String key) {
        return key.trim().replaceAll("\\s+", " ");
    }
}
