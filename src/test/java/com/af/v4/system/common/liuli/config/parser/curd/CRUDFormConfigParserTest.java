/*
 * Checks CRUDFormConfigParser on configs built by config(), which fixes a whitespace-laden table
 * name and three joins and takes the column array as text. The first test compiles one mixed
 * config and checks the query and count SQL, the join selection, the table columns, the form items
 * and the Excel import template. The second parses one config under each database type, which it
 * sets through the datasource.db-type system property. The third feeds single faulty columns and
 * expects ServiceException with code 400.
 */
package com.af.v4.system.common.liuli.config.parser.curd;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CRUDFormConfigParserTest {
    /**
     * One parser instance serves the later tests. The first test gets its parser through
     * ConfigParser.build(CRUD_FORM) instead, so both ways of obtaining it are covered.
     */
    private final ConfigParser parser = new CRUDFormConfigParser();

    /**
     * The messy spacing is deliberate: the table name carries extra spaces and a tab, and join d
     * carries a newline with indent, and the assertions expect both collapsed to single spaces.
     * Join x is referenced by no column, condition or orderBy, so it must never appear among the
     * joinable tables.
     */
    private static JSONObject config(String columns) {
        return new JSONObject("""
                {"tableName": "  t_user \t u ",
                 "joinArray": {"d": "left join t_department d\\n  on d.id = u.f_dept", "r": "left join t_role r on r.id = u.f_role", "x": "left join t_x x on x.id = u.id"},
                 "column": %s}""".formatted(columns));
    }

    @AfterEach
    void resetDbType() {
        // DynamicDataSource reads this property with mysql as its default, and the second test
        // leaves it at postgresql, so clearing it puts the next test back on mysql.
        System.clearProperty("datasource.db-type");
    }

    @Test
    void parseCompilesSqlColumnsFormItemsAndImportTemplate() {
        // Each column probes one rule. Avatar is limited to the add/edit form and state to the
        // table. The $-prefixed next-age key is a raw SQL expression whose last word is the alias,
        // and it is limited to the select list and the table.
        JSONObject config = config("""
                [{"key": "u.f_name", "title": "姓名", "queryType": "LIKE", "required": true, "slot": {"type": "ellipsis", "value": 10}, "fixed": "left"},
                 {"key": "u.f_age", "title": "年龄", "contentType": "NUMBER", "default": 18},
                 {"key": "u.f_dept", "title": "部门", "contentType": "SELECT", "selectKeyName": "d.f_name", "selectKey": "deptList"},
                 {"key": "u.f_avatar", "title": "头像", "contentType": "IMAGE", "dataModeArray": ["addOrEditForm"]},
                 {"key": "u.f_creator", "title": "创建人", "addOrEdit": "SILENCE_ADD", "silencePurpose": "CUSTOMIZE", "silenceSource": "getUser", "slot": {"type": "action"}},
                 {"key": "u.f_state", "title": "状态", "slot": {"type": "badge", "keyMap": {"1": "有效"}}, "dataModeArray": ["table"]},
                 {"key": "$.u.f_age + 1 f_next_age", "title": "明年年龄", "slot": {"type": "dateTime"}, "dataModeArray": ["sqlQueryItem", "table"]}]""")
                .put("condition", new JSONObject().put("value", "r.f_state = 1").put("join", new JSONArray().put("r")))
                .put("orderBy", "d.f_sort desc");
        JSONObject result = ConfigParser.build(LiuLiConfigTypeEnum.CRUD_FORM).parse(config);

        // "  t_user \t u " is trimmed to "t_user \t u", then the space-tab-space run becomes one
        // space, giving "t_user u"; the word after the first space, u, is the alias.
        assertEquals("t_user u", result.getString("tableName"));
        assertEquals("u", result.getString("tableAliasName"));
        // Only columns with the sqlQueryItem mode are selected, so avatar and state are absent. An
        // alias turns the dot into an underscore (u.f_name gives u_f_name). The numeric default 18
        // is written quoted as '18' inside IFNULL. Dept's selectKeyName adds d.f_name with a bare
        // d_f_name alias and no AS. The $ key yields u.f_age + 1 AS "$_f_next_age". Joins appear
        // in neither SQL string; they come back separately in joinTableNameObject.
        assertEquals("""
                SELECT\s
                \tu.f_name AS "u_f_name",
                \tIFNULL(u.f_age,'18') AS "u_f_age",
                \tu.f_dept AS "u_f_dept",
                \td.f_name d_f_name,
                \tu.f_creator AS "u_f_creator",
                \tu.f_age + 1 AS "$_f_next_age"
                FROM t_user u""", result.getString("querySql"));
        assertEquals("SELECT COUNT(0) n\nFROM t_user u", result.getString("countSql"));
        // The newline and indent inside join d's text are collapsed the same way as the table
        // name.
        assertEquals("left join t_department d on d.id = u.f_dept", result.getJSONObject("joinTableNameObject").getJSONObject("d").getString("value"));
        // orderBy和固定条件用到的关联表参与联表查询，没有用到的不参与
        assertEquals(new JSONArray().put("d").put("r").toString(), result.getJSONArray("canJoinTableNameArray").toString());
        assertEquals("r.f_state = 1", result.getString("condition"));
        assertEquals("d.f_sort desc", result.getString("orderBy"));
        JSONObject selectColumn = result.getJSONObject("selectColumn");
        // The keys are the configured column keys, not aliases. Avatar, state and next age lack
        // the sqlQueryCondition mode and are left out, while dept's selectKeyName d.f_name is
        // added as a key of its own.
        assertEquals(Set.of("u.f_name", "u.f_age", "u.f_dept", "d.f_name", "u.f_creator"), selectColumn.keySet());
        assertEquals("LIKE", selectColumn.getJSONObject("u.f_name").getString("queryType"));
        // A column with no queryType gets EQUALS.
        assertEquals("EQUALS", selectColumn.getJSONObject("u.f_age").getString("queryType"));
        // There are five titles against six select expressions, because the extra d.f_name item
        // from selectKeyName adds no title.
        assertEquals("[\"姓名\",\"年龄\",\"部门\",\"创建人\",\"明年年龄\"]", result.getJSONArray("chineseQueryColumnArray").toString());

        JSONArray columns = result.getJSONArray("columnJson");
        // The table gets name, age, dept, creator, state and next age in config order. Avatar
        // lacks the table mode and is dropped, which puts creator at index 3, state at 4 and next
        // age at 5.
        assertEquals(6, columns.length());
        JSONObject name = columns.getJSONObject(0);
        // Widths are pinned numbers, so any change in how the parser sizes columns makes these
        // assertions fail.
        assertEquals(122, name.getInt("width"));
        assertEquals("left", name.getString("fixed"));
        assertTrue(name.getBoolean("sorter"));
        assertEquals(164, columns.getJSONObject(1).getInt("width"));
        // Creator's action slot has no value, and the table column gets 详情 as its slot text.
        assertEquals("详情", columns.getJSONObject(3).getString("slotValue"));
        JSONObject state = columns.getJSONObject(4);
        // State is not selected in querySql, so its dataIndex is the bare f_state with no alias
        // prefix and its sorter is false, while the selected name column is sortable.
        assertEquals("f_state", state.getString("dataIndex"));
        assertEquals(130, state.getInt("width"));
        assertFalse(state.getBoolean("sorter"));
        JSONObject nextAge = columns.getJSONObject(5);
        assertEquals("$_f_next_age", nextAge.getString("dataIndex"));
        assertEquals(160, nextAge.getInt("width"));

        JSONArray formItems = result.getJSONArray("formJson");
        // The form has name, age, dept, avatar and creator; state and next age lack the
        // addOrEditForm mode.
        assertEquals(5, formItems.length());
        assertTrue(formItems.getJSONObject(0).getJSONObject("rule").getBoolean("required"));
        JSONObject dept = formItems.getJSONObject(2);
        // The select field binds to the selectKeyName alias d_f_name rather than u_f_dept, and
        // takes its option key from selectKey.
        assertEquals("d_f_name", dept.getString("model"));
        assertEquals("deptList", dept.getString("keyName"));
        JSONObject avatar = formItems.getJSONObject(3);
        assertEquals("image/*", avatar.getString("accept"));
        assertTrue(avatar.getBoolean("isOnlyAddOrEdit"));
        JSONObject creator = formItems.getJSONObject(4);
        assertEquals("SILENCE_ADD", creator.getString("addOrEdit"));
        assertEquals("getUser", creator.getString("silenceSource"));

        // The import template names the table without its alias and the columns without the u.
        // prefix. Only name, age, dept and creator keep the excelImportItem mode, and the joined
        // d.f_name is not part of it.
        JSONObject importTemplate = result.getJSONArray("excelImportTemplate").getJSONObject(0);
        assertEquals("t_user", importTemplate.getString("tableName"));
        assertEquals("[\"f_name\",\"f_age\",\"f_dept\",\"f_creator\"]", importTemplate.getJSONArray("column").toString());
    }

    @Test
    void eachDatabaseTypeGetsItsOwnDefaultAndJsonGroupSql() {
        // The age default "$0" is taken as raw SQL, so it appears as an unquoted 0, unlike the 18
        // of the first test. Ext has the group mode, and its nested columns are read out of its
        // JSON text.
        JSONObject config = config("""
                [{"key": "u.f_age", "title": "年龄", "default": "$0", "dataModeArray": ["sqlQueryItem"]},
                 {"key": "u.f_ext", "title": "扩展", "dataModeArray": ["sqlQueryItem", "table", "group"],
                  "column": [{"key": "f_phone", "title": "电话"}, {"key": "f_address", "title": "地址"}]}]""");
        // For each database type, this map holds the expected null function on age and the start
        // of the JSON expansion join; the function, the text type and the layout all differ.
        Map<String, String[]> expected = Map.of(
                "mysql", new String[]{"IFNULL(u.f_age,0)", "CROSS JOIN JSON_TABLE(IFNULL(u.f_ext,'{}'), '$' COLUMNS (\n\t\tf_phone VARCHAR(100) PATH '$.f_phone',\n\t\tf_address VARCHAR(100) PATH '$.f_address'\n\t)) "},
                "sqlserver", new String[]{"ISNULL(u.f_age,0)", "CROSS APPLY OPENJSON(ISNULL(u.f_ext,'{}')) WITH(\n\t\tf_phone varchar(100),\n\t\tf_address varchar(100)\n\t) "},
                "oracle", new String[]{"NVL(u.f_age,0)", "CROSS JOIN JSON_TABLE(NVL(u.f_ext,'{}'), '$' COLUMNS (\n\t\tf_phone varchar2(100) PATH '$.f_phone',\n\t\tf_address varchar2(100) PATH '$.f_address'\n\t)) "});
        expected.forEach((dbType, sql) -> {
            // The property is set before each parse because the database type decides the SQL that
            // this call produces.
            System.setProperty("datasource.db-type", dbType);
            JSONObject result = parser.parse(config);
            JSONArray canJoinTableNameArray = result.getJSONArray("canJoinTableNameArray");
            assertEquals(1, canJoinTableNameArray.length());
            // The JSON join's generated alias is read from the result instead of being hard-coded,
            // and the expected strings are built around it. The join value is the expansion SQL
            // followed by that alias.
            String alias = canJoinTableNameArray.getString(0);
            JSONObject join = result.getJSONObject("joinTableNameObject").getJSONObject(alias);
            assertEquals("json", join.getString("type"));
            assertEquals(sql[1] + alias, join.getString("value"));
            // The nested keys are selected through the join alias after ext itself, e.g.
            // alias.f_phone AS "alias_f_phone".
            assertEquals("SELECT \n\t" + sql[0] + " AS \"u_f_age\",\n\tu.f_ext AS \"u_f_ext\",\n\t"
                    + alias + ".f_phone AS \"" + alias + "_f_phone\",\n\t" + alias + ".f_address AS \"" + alias + "_f_address\"\nFROM t_user u",
                    result.getString("querySql"));
            // The group column becomes one form item of type group, whose groupItems bind to the
            // alias-based names. The table gets ext and its two nested columns, while age, limited
            // to sqlQueryItem, gets no table column.
            JSONObject group = result.getJSONArray("formJson").getJSONObject(0);
            assertEquals("group", group.getString("type"));
            assertEquals(alias + "_f_phone", group.getJSONArray("groupItems").getJSONObject(0).getString("model"));
            assertEquals(3, result.getJSONArray("columnJson").length());
            assertTrue(result.getJSONObject("selectColumn").has(alias + ".f_address"));
        });
        // There is no expected SQL for postgresql, and parse rejects it with ServiceException.
        System.setProperty("datasource.db-type", "postgresql");
        assertThrows(ServiceException.class, () -> parser.parse(config));
    }

    @Test
    void configMistakesGetA400Error() {
        // Each entry pairs a one-column config with a fragment of the expected message, and
        // matching a fragment lets the message carry extra text. The silence entries cover each
        // requirement of SILENCE_ADD: a silencePurpose is required, that purpose must exist, and
        // CUSTOMIZE also needs silenceSource. The last key has no alias prefix.
        Map<String, String> mistakes = Map.of(
                "{\"key\": \"u.f_a\", \"title\": \"a\", \"queryType\": \"ALIKE\"}", "表单查询类型不存在：ALIKE",
                "{\"key\": \"u.f_a\", \"title\": \"a\", \"slot\": {\"type\": \"marquee\"}}", "插槽类型不存在：marquee",
                "{\"key\": \"u.f_a\", \"title\": \"a\", \"slot\": {\"value\": 3}}", "没有指定插槽类型参数",
                "{\"key\": \"u.f_a\", \"title\": \"a\", \"fixed\": \"middle\"}", "固定列类型不存在：middle",
                "{\"key\": \"u.f_a\", \"title\": \"a\", \"contentType\": \"COLOR\"}", "字段内容类型不存在：COLOR",
                "{\"key\": \"u.f_a\", \"title\": \"a\", \"addOrEdit\": \"SOMETIMES\"}", "新增/修改场景类型不存在：SOMETIMES",
                "{\"key\": \"u.f_a\", \"title\": \"a\", \"addOrEdit\": \"SILENCE_ADD\"}", "静默新增场景必须指定字段用途",
                "{\"key\": \"u.f_a\", \"title\": \"a\", \"addOrEdit\": \"SILENCE_ADD\", \"silencePurpose\": \"GUESS\"}", "字段用途不存在：GUESS",
                "{\"key\": \"u.f_a\", \"title\": \"a\", \"addOrEdit\": \"SILENCE_ADD\", \"silencePurpose\": \"CUSTOMIZE\"}", "(silenceSource)",
                "{\"key\": \"f_a\", \"title\": \"a\"}", "列[f_a]没有配置表别名");
        mistakes.forEach((column, message) -> {
            ServiceException e = assertThrows(ServiceException.class, () -> parser.parse(config("[" + column + "]")));
            assertEquals(400, e.getCode());
            // The actual message is passed as the failure text, so a mismatch shows what the
            // parser said.
            assertTrue(e.getMessage().contains(message), e.getMessage());
        });
        // A condition that names a join alias absent from joinArray is also a 400 error, with the
        // alias in brackets in the message.
        JSONObject unknownJoin = config("[{\"key\": \"u.f_a\", \"title\": \"a\"}]")
                .put("condition", new JSONObject().put("value", "1=1").put("join", new JSONArray().put("y")));
        ServiceException e = assertThrows(ServiceException.class, () -> parser.parse(unknownJoin));
        assertEquals(400, e.getCode());
        assertTrue(e.getMessage().contains("[y]"), e.getMessage());
    }
}
