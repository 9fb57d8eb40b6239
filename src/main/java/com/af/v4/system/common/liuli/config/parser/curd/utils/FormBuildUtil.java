/*
 * Fills in a form item from a column config. getFormType resolves the content type that
 * buildFileRes takes to decide on upload settings, and the remaining method writes the rule,
 * disabled flag and placeholder onto the same item.
 */
package com.af.v4.system.common.liuli.config.parser.curd.utils;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.parser.curd.enums.FormTypeEnum;

import org.json.JSONObject;

/**
 * 表单项构建工具
 */
public class FormBuildUtil {
    /**
     * 获取列的字段内容类型（contentType，默认STRING）
     *
     * @param column 列配置
     * @param key    列名称
     * @return 字段内容类型
     */
    public static FormTypeEnum getFormType(JSONObject column, String key) {
        // An absent contentType defaults to STRING. A present one must match a constant name
        // exactly, or else a 400 ServiceException names the column.
        String contentType = column.optString("contentType", FormTypeEnum.STRING.getValue());
        FormTypeEnum formTypeEnum = FormTypeEnum.toType(contentType);
        if (formTypeEnum == null) {
            throw new ServiceException("列[" + key + "]无法生成表单项，因为这个字段内容类型不存在：" + contentType, 400);
        }
        return formTypeEnum;
    }

    /**
     * 文件、图片表单项加上上传框的参数：可接受的文件类型（accept）和数量（acceptCount，默认1）
     *
     * @param column 列配置
     * @param type   字段内容类型
     * @param item   表单项
     */
    public static void buildFileRes(JSONObject column, FormTypeEnum type, JSONObject item) {
        if (type == FormTypeEnum.FILE || type == FormTypeEnum.IMAGE) {
            item.put("accept", column.optString("accept", type == FormTypeEnum.IMAGE ? "image/*" : "*"));
            // optInt also falls back to 1 when the value cannot be read as a number.
            item.put("acceptCount", column.optInt("acceptCount", 1));
        }
    }

    /**
     * 表单项加上校验规则（是否必填，默认非必填）、是否禁用和占位提示
     *
     * @param column 列配置
     * @param key    列名称
     * @param item   表单项
     */
    public static void buildRuleAndPlaceholder(JSONObject column, String key, JSONObject item) {
        item.put("rule", new JSONObject().put("required", column.optBoolean("required", false)));
        item.put("disabled", column.optBoolean("disabled", false));
        // getString throws a JSONException when title is missing. For example, a title of Name
        // gives the placeholder 请输入Name.
        item.put("placeholder", "请输入" + column.getString("title"));
    }
}
