/*
 * Turns one CRUD form configuration into everything a generic list and edit page needs: a SELECT
 * and a COUNT statement over the main table, a join map, a query-condition map, table-column and
 * form-item descriptors, a list of column titles and an Excel import template. parse walks the
 * "column" array once. For each column, the DataMode flags decide which builders run, and every
 * builder appends into the same StringBuilder and JSON containers created at the top of parse.
 * Group columns recurse into parse with a synthetic sub-table read from a JSON column, and the
 * child output is merged back in. Ordering and the fixed condition are resolved after the loop;
 * only then is the trailing comma removed and FROM appended.
 */
package com.af.v4.system.common.liuli.config.parser.curd;

import cn.hutool.core.lang.Tuple;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.entity.DataMode;
import com.af.v4.system.common.liuli.config.parser.curd.enums.AddOrEditTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.ColumnFixedTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.FormTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.QueryTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.SilencePurposeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.SlotTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.utils.ConfigUtil;
import com.af.v4.system.common.liuli.config.parser.curd.utils.FormBuildUtil;
import com.af.v4.system.common.liuli.config.parser.curd.utils.SQLParserUtil;
import com.af.v4.system.common.plugins.json.JsonTools;
import com.alibaba.druid.DbType;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring bean; getType reports CRUD_FORM as the configuration type this parser handles.
 */
@Component
public class CRUDFormConfigParser extends ConfigParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(CRUDFormConfigParser.class);

    /**
     * 生成短哈希表别名的方法
     *
     * @param input 输入字符串（列key）
     * @return 短的哈希表名字符串
     */
    private static String generateShortHashTableName(String input) {
        // The alias is "tbl" plus the first eight hex digits of the input's MD5 digest, so the
        // same column key always yields the same alias; buildGroup relies on this to name its JSON
        // sub-table.
        try {
            // 使用 MD5 摘要算法
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());

            // 转换为十六进制字符串
            BigInteger hashNumber = new BigInteger(1, messageDigest);
            // Signum 1 reads the digest bytes as an unsigned magnitude, so the hex text never
            // starts with a minus sign.
            String hashText = hashNumber.toString(16);

            // 取前8位作为短的哈希表名
            return "tbl" + hashText.substring(0, 8);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is wrapped so callers need not declare it; MD5 is a digest
            // every Java platform must provide.
            throw new RuntimeException(e);
        }
    }

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.CRUD_FORM;
    }

    /**
     * parse CRUD表单解析方法
     * {
     * "column": [
     * {
     * key: fieldName(字段名称，必须带表别名前缀，例如"t.user_id")
     * title: 标题,
     * slot: { //插槽，控制渲染效果，不传默认值:{'type':'ellipsis','value':16}
     * type:'ellipsis',
     * value:10
     * },
     * queryType: 查询方式，支持：EQUALS,NOT_EQUALS,GREATER,GREATER_EQUALS,LESS,LESS_EQUALS,LIKE,BETWEEN,NOT_LIKE,IN,NOT_IN,IS_NULL,IS_NOT_NULL
     * selectKeyName:字段名称-下拉选项可用【字段只有类型为select/tree/radio/checkbox/cascader才有效】
     * selectKey:下拉选项接口【字段只有类型为select/tree/radio/checkbox/cascader才有效】，为数组时作为keys输出，否则作为keyName输出
     * addOrEdit:新增编辑场景，支持：ALL/ONLY_ADD/ONLY_EDIT/NO/SILENCE_ADD(默认ALL，在新增编辑场景下可用)
     * silencePurpose：当addOrEdit为SILENCE_ADD时有效，表单静默新增场景下的字段用途，支持:EMPTY_ENTITY/CLEAR_ENTITY/JUST_KEY/PRE_ENTITY/CUSTOMIZE
     * silenceSource：自定义字段数据，当addOrEdit为SILENCE_ADD且silencePurpose为CUSTOMIZE时有效
     * required: true/false（某些字段必填，默认非必填，新增编辑场景下可用）
     * contentType: 字段内容类型：STRING字符串/NUMBER数字/BOOLEAN布尔/DATETIME日期+时间/DATE日期/TEXTAREA多行文本/SELECT单选下拉 /CHECKBOX复选框/SUGGEST联想/FILE文件/IMAGE图片（字符串文本在新增编辑场景默认显示为文件上传框）（某些字段强制设置类型，新增编辑场景下可用）
     * disabled: true/false（某些字段禁用，在新增编辑场景下可用）
     * lazyLoad: true/false 是否采用懒加载的方式查询树【字段只有类型为tree/cascader才有效】
     * },
     * ...
     * ],
     * tableName: 表名称及表别名，用空格分隔，例如 selftest.v_soo t
     * joinArray: { //表别名：关联SQL，可用别名.字段key来关联对应表的信息
     * 'order': 'left join selftest.v_aoo_order order on order.id = t.id',
     * ...
     * },
     * condition: { //基础查询（不可变），此逻辑会和查询条件拼接，选填，默认1=1
     * value: '1=1',
     * join:['order',...] //关联查询的表，可以查询这些表中的字段和对这些表进行where查询
     * },
     * buttonState:状态切换按钮 { //如果不需要可以不传
     * "property": "r.refular_type", //查询key
     * "options":["巡查模型", "检查模型", "视频流核查", "视频流识别"], //选项列表
     * todayCount: { //今日有效数量，选填，不存在则不显示
     * property: "v.gmt_create", //统计列，直接显式数据库字段，不要别名
     * condition: "v.state != 1.0 AND v.near_pic_id != 1.0", //基本筛选条件
     * range: "BETWEEN_NOW_TIME_SUB_DAY" //统计条件（天粒度）
     * },
     * sumCount: { //全部数量，选填，不存在则不显示
     * property: "v.position_id", //统计列，直接显式数据库字段，不要别名
     * condition: "v.state != 1.0 AND v.near_pic_id != 1.0", //基本筛选条件
     * range: "" //统计条件（天粒度）
     * }
     * },
     * apiSlot： { //API接口插槽参数
     * size: 4 //参数个数
     * }
     * }
     *
     * @param config 配置表JSON对象
     * @return 解析出来的对象列表，包含 模型表名称、表别名、总数SQL、全量SQL（不带分页）、链接表名map（别名为key）、能够参与链表查询的表名、查询key对象、
     * 排序SQL（不含order by）、配置表中查询条件SQL（不含where）、显示列对象（表格）、显示列对象（表单）、状态切换按钮、接口插槽参数、中文查询字段、导入模板
     */
    @Override
    public JSONObject parse(JSONObject config) {
        // 预处理转义字符
        config = new JSONObject(config.toString()
                .replace("&lt;", "<")
                .replace("&gt;", ">"));
        // 查询SQL构建器
        StringBuilder sql = new StringBuilder("SELECT ");
        // 总数查询SQL构建器
        StringBuilder countSql = new StringBuilder("SELECT COUNT(0) n");
        // 表名
        String mainTableName = ConfigUtil.parseKey(config.getString("tableName"));
        // 根据空格拆分主表的元名称和别名
        int mainTableNameSplitIndex = mainTableName.indexOf(' ');
        // tableName must hold "metaName alias" split at the first space, e.g. "selftest.v_soo t"
        // splits at index 14 into "selftest.v_soo" and "t"; with no space, indexOf gives -1 and
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        String mainTableMetaName = mainTableName.substring(0, mainTableNameSplitIndex);
        // Everything after the first space becomes the alias, so extra words stay part of it.
        String mainTableAliasName = mainTableName.substring(mainTableNameSplitIndex + 1);
        // 关联表map【表别名：{value: 表关联SQL, type: join}】
        JSONObject joinTableNameObject = config.getJSONObject("joinArray");
        // joinArray is required (getJSONObject throws when it is absent); each alias → SQL string
        // entry is replaced in place by {value, type:"join"}, and buildGroup later adds entries of
        // type "json" to this same map.
        for (String key : joinTableNameObject.keySet()) {
            joinTableNameObject.put(key, new JSONObject()
                    .put("value", ConfigUtil.parseKey(joinTableNameObject.getString(key)))
                    .put("type", "join"));
        }
        // 参与联表查询的表别名清单
        JSONArray canJoinTableNameArray = new JSONArray();
        // 前端状态按钮配置
        JSONObject buttonState = config.has("buttonState") ? config.getJSONObject("buttonState") : null;
        // 接口插槽配置
        JSONObject apiSlot = config.has("apiSlot") ? config.getJSONObject("apiSlot") : null;
        // 基础查询字段
        JSONArray queryColumnArray = config.getJSONArray("column");
        // The int argument is only a capacity hint; the array starts empty and receives one title
        // per column that produces a SELECT item.
        JSONArray chineseQueryColumnArray = new JSONArray(queryColumnArray.length());
        // Excel导入模板
        JSONArray excelImportTemplate = new JSONArray();
        // 查询条件字段、表格显示字段及表单项
        JSONObject selectColumnObject = new JSONObject();
        JSONArray showColumnArray = new JSONArray(queryColumnArray.length());
        JSONArray formItemArray = new JSONArray(queryColumnArray.length());
        // The SQL-item step must run before the others because it can rewrite key (for "$."
        // expression columns), and every later builder uses the rewritten key.
        for (Object obj : queryColumnArray) {
            JSONObject column = (JSONObject) obj;
            String key = column.getString("key");
            String realKey = getRealKey(key);
            // 列英文别名名称（对应的列名）
            String columnAliasName = null;
            // The flags on this object choose which builders run for the column; a column without
            // dataModeArray gets DataMode's default flags.
            DataMode dataModeObject;
            if (column.has("dataModeArray")) {
                dataModeObject = DataMode.getDataMode(column.getJSONArray("dataModeArray"));
            } else {
                dataModeObject = DataMode.getDefaultValue();
            }
            // When this step is skipped, columnAliasName stays null and buildTableColumn falls
            // back to realKey for dataIndex.
            if (dataModeObject.sqlQueryItem()) {
                Tuple tuple = buildSQLQueryItem(key, realKey, column, sql, mainTableAliasName, joinTableNameObject, canJoinTableNameArray, chineseQueryColumnArray);
                // Element 0 is the key with any trailing expression alias removed, e.g. "$.a+b
                // total" becomes "$.a+b".
                key = tuple.get(0);
                columnAliasName = tuple.get(1);
            }
            // The condition is stored under the possibly rewritten key, so a later column with the
            // same key replaces it.
            if (dataModeObject.sqlQueryCondition()) {
                buildSqlQueryCondition(column, selectColumnObject, key);
            }
            if (dataModeObject.table()) {
                buildTableColumn(showColumnArray, column, columnAliasName, key, realKey, dataModeObject);
            }
            // One form item serves both the query form and the add/edit form; buildFormItem reads
            // the two flags to set addOrEdit and isOnlyAddOrEdit.
            if (dataModeObject.queryForm() || dataModeObject.addOrEditForm()) {
                buildFormItem(column, key, dataModeObject, selectColumnObject, formItemArray, sql);
            }
            if (dataModeObject.excelImportItem()) {
                // Throws a 400 ServiceException when the key has no "alias." prefix.
                String tableAlias = getTableAliasByColumn(key);
                // Only main-table columns enter the import template, e.g. with main alias "t", key
                // "t.name" is added and "order.name" is skipped.
                if (tableAlias.equals(mainTableAliasName)) {
                    buildExcelImportItem(mainTableMetaName, column, realKey, excelImportTemplate);
                }
            }
            // Runs last for the column; buildGroup also returns at once unless sqlQueryItem is
            // set, because its SQL needs the group column already selected.
            if (dataModeObject.group()) {
                buildGroup(dataModeObject, column, key, joinTableNameObject, showColumnArray, chineseQueryColumnArray, formItemArray, selectColumnObject, sql, mainTableAliasName, canJoinTableNameArray);
            }
        }
        // 表单的排序SQL
        String orderBy = buildOrderBy(config, mainTableAliasName, joinTableNameObject, canJoinTableNameArray);
        // 配置表中查询条件SQL（不含where）
        String conditionStr = buildFixedQueryCondition(config, mainTableAliasName, joinTableNameObject, canJoinTableNameArray);
        // Every select item ends with a comma, so the last character is removed before FROM; if no
        // column added an item, the removed character is the space after SELECT.
        sql.deleteCharAt(sql.length() - 1).append('\n').append("FROM ").append(mainTableName);
        // The count statement carries only the FROM clause; joins, the fixed condition and the
        // ordering are returned as separate fields.
        countSql.append('\n').append("FROM ").append(mainTableName);
        JSONObject result = new JSONObject();
        // A null orderBy makes org.json's put drop that key, so the result holds no "orderBy" when
        // the config has none.
        result
                // 模型表名称：例如 selftest.v_soo t
                .put("tableName", mainTableName)
                //表别名：例如 t
                .put("tableAliasName", mainTableAliasName)
                // 总数SQL
                .put("countSql", countSql.toString())
                // 全量SQL（不带分页）
                .put("querySql", sql.toString())
                // 连表map【表别名：表关联信息】
                .put("joinTableNameObject", joinTableNameObject)
                // 能够参与链表查询的表名称
                .put("canJoinTableNameArray", canJoinTableNameArray)
                // 查询条件map
                .put("selectColumn", selectColumnObject)
                // 排序SQL
                .put("orderBy", orderBy)
                // 配置表中查询条件SQL（不含where）
                .put("condition", conditionStr)
                // 显示列对象（表格）（例如：{"title":"产品序列号","dataIndex":"my_code","sorter":true,"scopedSlots":{"customRender":"my_code"},"slots":{"customRender":"my_code"},"slotType":"ellipsis","slotValue":10,"width":90}）
                .put("columnJson", showColumnArray)
                // 显示列对象（表单）
                .put("formJson", formItemArray)
                // 状态切换按钮
                .put("buttonState", buttonState)
                // 接口插槽参数
                .put("apiSlot", apiSlot)
                // 中文查询字段
                .put("chineseQueryColumnArray", chineseQueryColumnArray)
                // 导入模板
                .put("excelImportTemplate", excelImportTemplate);
        return result;
    }

    /**
     * 获取真实key，例如：u.field_id，返回field_id
     *
     * @param key u.field_id
     * @return field_id
     */
    private String getRealKey(String key) {
        // Only the first dot counts: "u.field_id" gives index 1, then 2, returning "field_id";
        // "a.b.c" returns "b.c"; a key with no dot is returned whole.
        int index = key.indexOf('.');
        if (index == -1) {
            index = 0;
        } else {
            index++;
        }
        return key.substring(index);
    }

    /**
     * 获取列对应的表别名，例如：key=u.a，则获取到u；key=cc.a，则获取到cc
     *
     * @param column 列名称
     * @return 表别名
     */
    private String getTableAliasByColumn(String column) {
        // The alias is the text before the first dot: "cc.a" gives "cc". The "$" alias of
        // expression columns passes through here as well.
        int splitIndex = column.indexOf('.');
        if (splitIndex == -1) {//没有指定表别名时报错
            throw new ServiceException("列[" + column + "]没有配置表别名，请检查配置", 400);
        }
        return column.substring(0, splitIndex);
    }

    /**
     * 构建SQL查询项，内容为：col AS "col_alias_name",
     *
     * @param key                  属性名称
     * @param realKey              真实key
     * @param column               列名对象
     * @param sql                  sql对象
     * @param tableAliasName       主表别名
     * @param joinTableNameObject  关联表map
     * @param canJoinTableNameArray 能供参与连表查询的别名表清单
     * @param chineseQueryColumnArray 中文列清单
     * @return 2个元素的元组：0. col, 1. col_alias_name
     */
    private Tuple buildSQLQueryItem(String key, String realKey, JSONObject column, StringBuilder sql, String tableAliasName, JSONObject joinTableNameObject, JSONArray canJoinTableNameArray, JSONArray chineseQueryColumnArray) {
        // An alias of "$" marks an expression column written as "$.<expression> <alias>"; any
        // other alias is a real table alias.
        String tableAlias = getTableAliasByColumn(key);
        String columnAliasName, queryKey;
        if (tableAlias.equals("$")) {
            // 表达式列：最后一个空格后为列别名
            int split = key.lastIndexOf(' ');
            // Only the text after the last space becomes the alias, so the expression itself may
            // contain spaces: "$.a+b total" splits at index 5, giving alias "$_total", key "$.a+b"
            // and queryKey "a+b".
            columnAliasName = "$_" + key.substring(split + 1);
            key = key.substring(0, split);
            queryKey = key.substring(2);
        } else {
            // A plain column gets "<alias>_<column>", e.g. "t.user_id" becomes "t_user_id"; this
            // is also the dataIndex of its table column.
            columnAliasName = tableAlias + '_' + realKey;
            queryKey = key;
        }
        // parseKey is applied only to the SQL text; the key returned to parse keeps its configured
        // form.
        queryKey = ConfigUtil.parseKey(queryKey);
        String columnName;
        // A default wraps the column in the dialect's null-replacement function so rows with NULL
        // show the default.
        if (column.has("default")) {//存在默认值
            String defaultValue = String.valueOf(column.get("default"));
            // Plain defaults are quoted as string literals (0 becomes '0'); a leading "$" is
            // stripped and the rest goes in unquoted, so "$0" yields IFNULL(t.num,0) AS "t_num" on
            // MySQL.
            if (!defaultValue.startsWith("$")) {
                defaultValue = "'" + defaultValue + "'";
            } else {
                defaultValue = defaultValue.substring(1);
            }
            // Only SQL Server, MySQL and Oracle are handled; any other database type raises a
            // ServiceException.
            DbType dbType = DynamicDataSource.getDbType();
            columnName = switch (dbType) {
                case sqlserver -> "ISNULL(" + queryKey + "," + defaultValue + ") AS \"" + columnAliasName + "\"";
                case mysql -> "IFNULL(" + queryKey + "," + defaultValue + ") AS \"" + columnAliasName + "\"";
                case oracle -> "NVL(" + queryKey + "," + defaultValue + ") AS \"" + columnAliasName + "\"";
                default -> throw new ServiceException("数据库类型不支持：" + dbType);
            };
        } else {
            columnName = queryKey + " AS \"" + columnAliasName + "\"";
        }
        // Each item is written on its own tab-indented line with a trailing comma, which parse
        // removes after the last column.
        sql.append("\n\t").append(columnName).append(",");
        //判断是否需要加入链表map，如果需要就加入
        SQLParserUtil.putJoinCondition(tableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, false);
        // buildGroup passes null on its second pass, because the group's sub-column titles already
        // come from the recursive parse's array and would otherwise be listed twice.
        if (chineseQueryColumnArray != null) {
            chineseQueryColumnArray.put(column.getString("title"));
        }
        return new Tuple(key, columnAliasName);
    }

    /**
     * 构建SQL查询项的查询项，内容为：{"queryType": "以下的其中之一", EQUALS,NOT_EQUALS,GREATER,GREATER_EQUALS,LESS,LESS_EQUALS,LIKE,BETWEEN,NOT_LIKE,IN,NOT_IN,IS_NULL,IS_NOT_NULL", "key":"列名"
     *
     * @param column            列名
     * @param selectColumnObject SQL查询map
     * @param key               列别名名称
     */
    private void buildSqlQueryCondition(JSONObject column, JSONObject selectColumnObject, String key) {
        // A missing queryType defaults to EQUALS; an unknown name fails with a 400
        // ServiceException naming the column.
        QueryTypeEnum queryTypeEnum;
        if (column.has("queryType")) {//根据条件设置查询条件
            String queryType = column.getString("queryType");
            queryTypeEnum = QueryTypeEnum.toType(queryType);
            if (queryTypeEnum == null) {
                throw new ServiceException("列[" + key + "]无法生成表单项，因为这个表单查询类型不存在：" + queryType, 400);
            }
        } else {
            queryTypeEnum = QueryTypeEnum.EQUALS;
        }
        JSONObject selectColumnItem = new JSONObject();
        selectColumnItem.put("queryType", queryTypeEnum.getValue());
        selectColumnItem.put("key", key);
        // Entries are keyed by column key, so a duplicate key overwrites the earlier entry.
        selectColumnObject.put(key, selectColumnItem);
    }

    /**
     * 构建表格列
     *
     * @param showColumnArray 显示列列表
     * @param column          列名称
     * @param columnAliasName 列别名
     * @param key             列别名名称
     * @param realKey         列SQL原名
     * @param dataModeObject  数据模型
     */
    private void buildTableColumn(JSONArray showColumnArray, JSONObject column, String columnAliasName, String key, String realKey, DataMode dataModeObject) {
        JSONObject item = new JSONObject();
        item.put("title", column.getString("title"));
        // The SQL alias is preferred so the table binds to the name used in the SELECT; realKey is
        // used only when the column produced no select item.
        item.put("dataIndex", columnAliasName == null ? realKey : columnAliasName);
        // Sorting is offered only for columns that are both selected and queryable.
        item.put("sorter", dataModeObject.sqlQueryItem() && dataModeObject.sqlQueryCondition());
        //表格显示
        int width = 0;
        JSONObject slot;
        // Without a slot, the column renders as ellipsis of 16, which gives a width of 16*7+20+32
        // = 164.
        if (!column.has("slot")) {
            slot = new JSONObject();
            slot.put("type", "ellipsis");
            slot.put("value", 16);
        } else {
            slot = column.getJSONObject("slot");
        }
        JSONObject scopedSlots = new JSONObject();
        scopedSlots.put("customRender", columnAliasName == null ? realKey : columnAliasName);
        item.put("scopedSlots", scopedSlots);
        // The same object is stored under both keys, so a later change to one shows in the other.
        item.put("slots", scopedSlots);
        if (slot.has("type")) {
            String slotType = slot.getString("type");
            SlotTypeEnum slotTypeEnum = SlotTypeEnum.toType(slotType);
            if (slotTypeEnum == null) {
                throw new ServiceException("列[" + key + "]无法适用插槽，因为这个插槽类型不存在：" + slotType, 400);
            }
            item.put("slotType", slotType);
            switch (slotTypeEnum) {
                case ELLIPSIS -> {
                    // The value is required for ELLIPSIS (getInt throws otherwise); the width is
                    // seven per character plus 52 of padding, e.g. 10 gives 122.
                    int ellipsisValue = slot.getInt("value");
                    //按照中文数量计算省略用宽度
                    width = ellipsisValue * 7 + 20 + 32;
                    item.put("slotValue", ellipsisValue);
                }
                case DATE_TIME -> width = 160;
                case BADGE -> {
                    // keyMap is passed on as its string form, whatever JSON type it has in the
                    // config.
                    item.put("slotKeyMap", String.valueOf(slot.get("keyMap")));
                    width = 130;
                }
                // ACTION sets no width; its label defaults to 详情 when actionText is absent.
                case ACTION -> {
                    // 行内操作，默认值为"详情"
                    String actionText = slot.optString("actionText", "详情");
                    item.put("slotValue", actionText);
                }
                default -> {
                }
            }
            // SlotTypeEnum cases not named above, and ACTION, leave width at 0, so no width key is
            // written and the column size is left unset.
            if (width > 0) {
                item.put("width", width);
            }
            // The fixed value is checked against ColumnFixedTypeEnum, and only inside the branch
            // where the slot has a type.
            if (column.has("fixed")) {
                String fixedType = column.getString("fixed");
                ColumnFixedTypeEnum columnFixedTypeEnum = ColumnFixedTypeEnum.toType(fixedType);
                if (columnFixedTypeEnum == null) {
                    throw new ServiceException("列[" + key + "]无法适用固定列，因为这个固定列类型不存在：" + fixedType, 400);
                }
                item.put("fixed", fixedType);
            }
        } else {
            // Reached when a configured slot object lacks "type"; the default slot always has one.
            throw new ServiceException("列[" + key + "]无法适用插槽，因为没有指定插槽类型参数", 400);
        }
        showColumnArray.put(item);
    }

    /**
     * 构建表单项
     *
     * @param column            列名称
     * @param key               列别名名称
     * @param dataModeObject    数据模型
     * @param selectColumnObject SQL查询map
     * @param formItemArray     表单项列表
     * @param sql               SQL查询
     */
    private void buildFormItem(JSONObject column, String key, DataMode dataModeObject, JSONObject selectColumnObject, JSONArray formItemArray, StringBuilder sql) {
        FormTypeEnum formTypeEnum = FormBuildUtil.getFormType(column, key);
        AddOrEditTypeEnum addOrEditTypeEnum;
        // The addOrEdit setting applies only when the column is in the add/edit form; a query-only
        // column is forced to NO.
        if (dataModeObject.addOrEditForm()) {
            if (column.has("addOrEdit")) {
                String addOrEditType = column.getString("addOrEdit");
                addOrEditTypeEnum = AddOrEditTypeEnum.toType(addOrEditType);
                if (addOrEditTypeEnum == null) {
                    throw new ServiceException("列[" + key + "]无法生成表单项，因为这个新增/修改场景类型不存在：" + addOrEditType, 400);
                }
            } else {
                addOrEditTypeEnum = AddOrEditTypeEnum.ALL;
            }
        } else {
            addOrEditTypeEnum = AddOrEditTypeEnum.NO;
        }
        // 表单显示
        JSONObject item = new JSONObject();
        // Only the first dot is replaced, so "t.user_id" becomes the model "t_user_id", matching
        // the SQL alias built in buildSQLQueryItem.
        item.put("model", key.replaceFirst("\\.", "_"));
        item.put("type", formTypeEnum.getValue());
        // org.json's put with a null value removes the key, so items without a queryType carry no
        // queryType entry.
        item.put("queryType", column.optString("queryType", null));
        item.put("name", column.getString("title"));
        if (formTypeEnum == FormTypeEnum.SELECT
                || formTypeEnum == FormTypeEnum.CHECKBOX
                || formTypeEnum == FormTypeEnum.RADIO
                || formTypeEnum == FormTypeEnum.TREE_SELECT
                || formTypeEnum == FormTypeEnum.CASCADER
        ) {
            if (column.has("selectKeyName")) {
                String selectKeyName = column.getString("selectKeyName");
                // The alias is the text before the first dot of selectKeyName; realSelectKey below
                // is the text after it.
                String tableAlias = selectKeyName.substring(0, selectKeyName.indexOf('.'));
                int index = selectKeyName.indexOf('.');
                if (index == -1) {
                    index = 0;
                } else {
                    index++;
                }
                // 本列名称
                String realSelectKey = selectKeyName.substring(index);
                // A different selectKeyName adds a second select item such as "order.name
                // order_name," (space-style alias), registers its own condition with the column's
                // queryType or EQUALS, and repoints the form model to that column.
                if (!selectKeyName.equals(key)) {// 不是当前字段才是外连表
                    sql.append("\n\t").append(selectKeyName)
                            .append(" ").append(tableAlias)
                            .append("_").append(realSelectKey)
                            .append(",");
                    JSONObject selectColumnItem = new JSONObject();
                    selectColumnItem.put("queryType", column.optString("queryType", QueryTypeEnum.EQUALS.getValue()));
                    selectColumnItem.put("key", selectKeyName);
                    selectColumnObject.put(selectKeyName, selectColumnItem);
                    // Here every dot is replaced, unlike the first-dot replacement used for the
                    // default model.
                    item.put("model", selectKeyName.replace('.', '_'));// 字段名
                }
            }
            if (column.has("selectKey")) {
                Object selectKey = column.get("selectKey");
                // An array of keys is passed as "keys", any other value as "keyName"; lazyLoad is
                // copied only when selectKey is present.
                if (selectKey instanceof JSONArray) {
                    item.put("keys", selectKey);
                } else {
                    item.put("keyName", selectKey);
                }
                if (column.has("lazyLoad")) {
                    item.put("lazyLoad", column.get("lazyLoad"));
                }
            }
        } else {
            // Non-choice types are handed to FormBuildUtil.buildFileRes instead of receiving
            // choice-source settings.
            FormBuildUtil.buildFileRes(column, formTypeEnum, item);
        }
        FormBuildUtil.buildRuleAndPlaceholder(column, key, item);
        item.put("addOrEdit", addOrEditTypeEnum.getValue());
        // True when the column is not in the query form, so the item appears only in add/edit.
        item.put("isOnlyAddOrEdit", !dataModeObject.queryForm());
        // Silent-add columns must name a valid silencePurpose, and CUSTOMIZE additionally needs
        // silenceSource; each missing or unknown value is a 400 ServiceException.
        if (addOrEditTypeEnum == AddOrEditTypeEnum.SILENCE_ADD) {
            if (!column.has("silencePurpose")) {
                throw new ServiceException("列[" + key + "]无法生成表单项，因为静默新增场景必须指定字段用途", 400);
            }
            String silencePurpose = column.getString("silencePurpose");
            SilencePurposeEnum silencePurposeEnum = SilencePurposeEnum.toType(silencePurpose);
            if (silencePurposeEnum == null) {
                throw new ServiceException("列[" + key + "]无法生成表单项，因为这个静默新增场景指定的字段用途不存在：" + silencePurpose, 400);
            }
            if (silencePurposeEnum == SilencePurposeEnum.CUSTOMIZE) {
                if (!column.has("silenceSource")) {
                    throw new ServiceException("列[" + key + "]无法生成表单项，因为静默新增场景的自定义字段用途必须指定业务逻辑名称(silenceSource)", 400);
                }
                item.put("silenceSource", column.getString("silenceSource"));
            }
            item.put("silencePurpose", column.getString("silencePurpose"));
        }
        formItemArray.put(item);
    }

    /**
     * 构建分组
     *
     * @param dataModeObject              数据模型
     * @param column                      列名称
     * @param key                         列别名名称
     * @param joinTableNameObject         表关联map
     * @param showColumnArray               显示列对象（表格）（例如：{"title":"产品序列号","dataIndex":"my_code","sorter":true,"scopedSlots":{"customRender":"my_code"},"slots":{"customRender":"my_code"},"slotType":"ellipsis","slotValue":10,"width":90}）
     * @param chineseQueryColumnArray 中文列清单
     * @param formItemArray               表单项列表
     * @param selectColumnObject          SQL查询map
     * @param sql                         SQL查询
     * @param tableAliasName              表别名
     * @param canJoinTableNameArray         能供参与连表查询的别名表清单
     */
    private void buildGroup(DataMode dataModeObject, JSONObject column, String key, JSONObject joinTableNameObject, JSONArray showColumnArray, JSONArray chineseQueryColumnArray, JSONArray formItemArray, JSONObject selectColumnObject, StringBuilder sql, String tableAliasName, JSONArray canJoinTableNameArray) {
        if (!dataModeObject.sqlQueryItem()) {
            return;
        }
        // The alias is derived from the outer key, so the same group column gets the same
        // sub-table alias on every parse.
        String innerTableAlias = generateShortHashTableName(key);
        JSONArray metaJsonArray = column.getJSONArray("column");
        // 构建一个子表
        JSONObject jsonTable = new JSONObject();
        jsonTable.put("column", metaJsonArray);
        // Meta name and alias are the same hashed name, so the recursive parse sees "tbl… tbl…"
        // and uses that name as its main alias.
        jsonTable.put("tableName", innerTableAlias + " " + innerTableAlias);
        jsonTable.put("joinArray", new JSONObject());
        List<String> innerKeys = new ArrayList<>(metaJsonArray.length());
        // This rewrites the nested column configs in place, prefixing each key with the sub-table
        // alias, e.g. "phone" becomes "<alias>.phone"; the second loop at the end reads these
        // prefixed keys.
        for (Object item : metaJsonArray) {
            JSONObject jsonColumnItem = (JSONObject) item;
            String innerKey = jsonColumnItem.getString("key");
            // 加入子表前缀
            innerKey = innerTableAlias + "." + innerKey;
            jsonColumnItem.put("key", innerKey);
            innerKeys.add(innerKey);
        }
        // jsonTable 构建完成
        StringBuilder jsonTableContent = new StringBuilder();
        // Builds a dialect-specific clause that turns the JSON stored in the outer column into
        // rows, reading each inner column as a 100-character string from "$.<name>"; a NULL column
        // is replaced by '{}'.
        DbType dbType = DynamicDataSource.getDbType();
        switch (dbType) {
            case mysql -> {
                jsonTableContent.append("CROSS JOIN JSON_TABLE(IFNULL(")
                        .append(key)
                        .append(",'{}'), '$' COLUMNS (");
                // For key "t.ext" with one inner column "phone", MySQL gets: CROSS JOIN
                // JSON_TABLE(IFNULL(t.ext,'{}'), '$' COLUMNS (phone VARCHAR(100) PATH '$.phone'))
                // followed by the alias.
                innerKeys.forEach(item -> {
                    String realKeyValue = getRealKey(item);
                    jsonTableContent.append("\n\t\t")
                            .append(realKeyValue)
                            .append(" ")
                            .append("VARCHAR(100) PATH '$.")
                            .append(realKeyValue)
                            .append("',");
                });
                // Removes the comma after the last column definition before closing the column
                // list.
                jsonTableContent.deleteCharAt(jsonTableContent.length() - 1)
                        .append("\n\t)) ")
                        .append(innerTableAlias);
            }
            case sqlserver -> {
                jsonTableContent.append("CROSS APPLY OPENJSON(ISNULL(")
                        .append(key)
                        .append(",'{}')) WITH(");
                // OPENJSON's WITH clause has no explicit path here; SQL Server then reads the
                // property whose name equals the column name.
                innerKeys.forEach(item -> jsonTableContent.append("\n\t\t")
                        .append(getRealKey(item))
                        .append(" ")
                        .append("varchar(100),"));
                jsonTableContent.deleteCharAt(jsonTableContent.length() - 1)
                        .append("\n\t) ")
                        .append(innerTableAlias);
            }
            case oracle -> {
                jsonTableContent.append("CROSS JOIN JSON_TABLE(NVL(")
                        .append(key)
                        .append(",'{}'), '$' COLUMNS (");
                innerKeys.forEach(item -> {
                    String realKeyValue = getRealKey(item);
                    jsonTableContent.append("\n\t\t")
                            .append(realKeyValue)
                            .append(" ")
                            .append("varchar2(100) PATH '$.")
                            .append(realKeyValue)
                            .append("',");
                });
                jsonTableContent.deleteCharAt(jsonTableContent.length() - 1)
                        .append("\n\t)) ")
                        .append(innerTableAlias);
            }
            default -> throw new ServiceException("数据库类型不支持：" + dbType);
        }
        // Stored as type "json" in the shared join map, next to configured joins of type "join".
        joinTableNameObject.put(innerTableAlias,
                new JSONObject()
                        .put("value", jsonTableContent.toString())
                        .put("type", "json")
        );// 使用JSON转换
        // 解析
        JSONObject parseJsonColumns = parse(jsonTable);
        JSONArray jsonColumns = parseJsonColumns.getJSONArray("formJson");
        // 子表的表格列并入外层
        showColumnArray.putAll(parseJsonColumns.getJSONArray("columnJson"));
        // 子表的中文列并入外层
        chineseQueryColumnArray.putAll(parseJsonColumns.getJSONArray("chineseQueryColumnArray"));
        // All sub-form items are wrapped in a single "group" item whose model comes from the outer
        // key, e.g. "t.ext" becomes "t_ext".
        formItemArray.put(new JSONObject()
                .put("type", "group")
                .put("name", column.getString("title"))
                .put("groupItems", jsonColumns)
                .put("model", key.replaceFirst("\\.", "_"))
        );
        // The sub-table's query conditions, keyed by prefixed inner keys, are added to the outer
        // condition map.
        JsonTools.addJSON(selectColumnObject, parseJsonColumns.getJSONObject("selectColumn"));
        // Adds each inner column to the outer SELECT under the outer main alias, so the hashed
        // alias is passed to the join handling; titles are skipped because they were already
        // merged above.
        for (Object item : metaJsonArray) {
            JSONObject jsonColumnItem = (JSONObject) item;
            String innerKey = jsonColumnItem.getString("key");
            String innerRealKey = getRealKey(innerKey);
            buildSQLQueryItem(innerKey, innerRealKey, jsonColumnItem, sql, tableAliasName, joinTableNameObject, canJoinTableNameArray, null);
        }
    }

    /**
     * 构建字段排序SQL（不包含order by）
     *
     * @param config               配置表对象
     * @param tableAliasName       主表别名
     * @param joinTableNameObject  关联表map
     * @param canJoinTableNameArray 能供参与连表查询的别名表清单
     * @return 排序SQL
     */
    private String buildOrderBy(JSONObject config, String tableAliasName, JSONObject joinTableNameObject, JSONArray canJoinTableNameArray) {
        // orderBy is optional and is returned unchanged; when present, the alias before its first
        // dot (e.g. "order" in "order.create_time desc") goes to the join handling so that table
        // can be joined.
        String orderBy = config.optString("orderBy", null);
        if (orderBy != null) {
            String tableAlias = orderBy.substring(0, orderBy.indexOf('.'));
            SQLParserUtil.putJoinCondition(tableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, false);
        }
        return orderBy;
    }

    /**
     * 构建固定查询参数SQL（不包含where）
     *
     * @param config              配置表对象
     * @param tableAliasName      主表别名
     * @param joinTableNameObject 关联表map
     * @param canJoinTableNameArray 能供参与连表查询的别名表清单
     * @return 固定查询参数SQL
     */
    private String buildFixedQueryCondition(JSONObject config, String tableAliasName, JSONObject joinTableNameObject, JSONArray canJoinTableNameArray) {
        String conditionStr;
        // When a condition object is given, its "value" is required; without one the condition is
        // "1=1", so a WHERE clause built from it stays valid.
        if (config.has("condition")) {
            JSONObject condition = config.getJSONObject("condition");
            conditionStr = condition.getString("value");
            if (condition.has("join")) {
                JSONArray joinArray = condition.getJSONArray("join");
                // Each listed alias is passed with the flag set to true; column-driven aliases use
                // false.
                for (Object item : joinArray) {
                    String joinItem = item.toString();
                    SQLParserUtil.putJoinCondition(joinItem, tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
                }
            }
        } else {
            conditionStr = "1=1";
        }
        return conditionStr;
    }

    /**
     * 构建导入模板项
     *
     * @param tableName            表名称
     * @param column               列名称
     * @param realKey              列SQL原名
     * @param excelImportTemplate 导入模板
     */
    private void buildExcelImportItem(String tableName, JSONObject column, String realKey, JSONArray excelImportTemplate) {
        JSONObject excelImportTemplateItem = null;
        // parse calls this only with the main table's meta name, so the template holds at most one
        // entry and this search finds it from the second column on.
        for (Object item : excelImportTemplate) {
            JSONObject excelItem = (JSONObject) item;
            if (excelItem.getString("tableName").equals(tableName)) {
                excelImportTemplateItem = excelItem;
                break;
            }
        }
        // On first use a fresh entry is built; the else branch below attaches it to the template
        // together with its empty arrays.
        if (excelImportTemplateItem == null) {
            excelImportTemplateItem = new JSONObject();
        }
        JSONArray titleArray, columnArray;
        if (excelImportTemplateItem.has("title")) {
            titleArray = excelImportTemplateItem.getJSONArray("title");
            columnArray = excelImportTemplateItem.getJSONArray("column");
        } else {
            titleArray = new JSONArray();
            columnArray = new JSONArray();
            excelImportTemplateItem.put("tableName", tableName);
            excelImportTemplateItem.put("title", titleArray);
            excelImportTemplateItem.put("column", columnArray);
            excelImportTemplate.put(excelImportTemplateItem);
        }
        // Titles and column names grow in step, so title i labels column i; e.g. after "t.name"
        // and "t.age" the entry holds their two titles and ["name", "age"].
        titleArray.put(column.getString("title"));
        columnArray.put(realKey);
    }

}
