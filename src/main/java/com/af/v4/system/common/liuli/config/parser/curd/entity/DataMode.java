package com.af.v4.system.common.liuli.config.parser.curd.entity;

import java.util.List;

import org.json.JSONArray;

/**
 * 列的数据模式：列参与哪些场景
 *
 * @param sqlQueryItem      SQL查询项
 * @param sqlQueryCondition SQL查询条件
 * @param table             表格列
 * @param queryForm         查询表单项
 * @param addOrEditForm     新增/修改表单项
 * @param excelImportItem   Excel导入模板项
 * @param group             JSON分组
 */
public record DataMode(boolean sqlQueryItem, boolean sqlQueryCondition, boolean table, boolean queryForm,
                       boolean addOrEditForm, boolean excelImportItem, boolean group) {

    /**
     * @param dataModeArray 列配置的dataModeArray，例如 ["sqlQueryItem", "table"]
     * @return 只开启数组中列出的场景
     */
    public static DataMode getDataMode(JSONArray dataModeArray) {
        List<Object> modes = dataModeArray.toList();
        return new DataMode(modes.contains("sqlQueryItem"), modes.contains("sqlQueryCondition"), modes.contains("table"),
                modes.contains("queryForm"), modes.contains("addOrEditForm"), modes.contains("excelImportItem"), modes.contains("group"));
    }

    /**
     * @return 列未配置dataModeArray时的模式：除分组外全部开启
     */
    public static DataMode getDefaultValue() {
        return new DataMode(true, true, true, true, true, true, false);
    }
}
