package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * 替身：af-v4 公共核心模块的服务响应对象 {code, msg, data}，只含本库调用的成员
 *
 * @param <T> 数据类型
 */
public class R<T> {
    private final int code;
    private final String msg;
    private final T data;

    private R(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 由服务返回的JSON构建响应
     *
     * @param response {code, msg, data}
     * @return 响应
     */
    @SuppressWarnings("unchecked")
    public static <T> R<T> build(JSONObject response) {
        return new R<>(response.getInt("code"), response.optString("msg", null), (T) response.opt("data"));
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    /**
     * 响应转为JSON
     *
     * @return {code, msg, data}
     */
    public JSONObject parseResponseJson() {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data);
    }
}
