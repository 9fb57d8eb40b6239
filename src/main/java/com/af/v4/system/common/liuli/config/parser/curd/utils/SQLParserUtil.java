/*
 * Builds the list of table aliases a query must join, adding each alias at most once and only if
 * the join-table map knows it.
 */
package com.af.v4.system.common.liuli.config.parser.curd.utils;

import com.af.v4.system.common.core.exception.ServiceException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQL解析工具
 */
public class SQLParserUtil {
    /**
     * 把表别名加入参与联表查询的清单（主表不需要关联）
     *
     * @param tableAlias            表别名
     * @param mainTableAlias        主表别名
     * @param joinTableNameObject   关联表map
     * @param canJoinTableNameArray 参与联表查询的表别名清单
     * @param isThrowOnNotFound     关联表map中没有该别名时是否报错
     */
    public static void putJoinCondition(String tableAlias, String mainTableAlias, JSONObject joinTableNameObject,
                                        JSONArray canJoinTableNameArray, boolean isThrowOnNotFound) {
        // The main table is skipped before the lookup, so its alias need not appear in the join
        // map.
        if (tableAlias.equals(mainTableAlias)) {
            return;
        }
        // An alias missing from the map is dropped silently unless isThrowOnNotFound is set, in
        // which case a 400 is raised.
        if (joinTableNameObject.has(tableAlias)) {
            if (!canJoinTableNameArray.toList().contains(tableAlias)) {
                canJoinTableNameArray.put(tableAlias);
            }
        } else if (isThrowOnNotFound) {
            throw new ServiceException("关联表[" + tableAlias + "]不存在，请检查joinArray配置", 400);
        }
    }
}
