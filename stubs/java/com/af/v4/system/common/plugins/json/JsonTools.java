package com.af.v4.system.common.plugins.json;

import org.json.JSONObject;

/**
 * 替身：af-v4 JSON 插件的工具，只含本库调用的 addJSON
 */
public class JsonTools {
    /**
     * 把源对象的每一项放入目标对象
     *
     * @param target 目标对象
     * @param source 源对象
     */
    public static void addJSON(JSONObject target, JSONObject source) {
        source.keySet().forEach(key -> target.put(key, source.get(key)));
    }
}
