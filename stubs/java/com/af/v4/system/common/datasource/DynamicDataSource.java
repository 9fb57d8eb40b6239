package com.af.v4.system.common.datasource;

import com.alibaba.druid.DbType;

/**
 * 替身：af-v4 动态数据源，只含本库调用的 getDbType，数据库类型取自系统属性 datasource.db-type（默认 mysql）
 */
public class DynamicDataSource {
    /**
     * 当前数据源的数据库类型
     *
     * @return 数据库类型
     */
    public static DbType getDbType() {
        return DbType.of(System.getProperty("datasource.db-type", "mysql"));
    }
}
