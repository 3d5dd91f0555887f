/*
 * Builds SQLite table DDL strings and uses reflection to turn objects into maps.
 * convertColumnByBean maps a class's declared field names to ColumnTypes, in the form
 * formCreateTableSqlString renders as "name type" pairs. convertMapByBean maps an object's
 * non-empty field values by name, and PushDao.getConditionPush uses that map as equality filters.
 * Both reflection methods read only the fields declared on the class itself, not inherited ones,
 * and skip serialVersionUID and transient fields.
 */
package com.velleno.vstream.db;

import android.util.Log;

import com.lingdian.common.tools.util.Tools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * SQL帮助器
 */
public class SQLHelper {
    private static final String TAG = "SQLHelper";

    public SQLHelper() {
    }

    /**
     * 创建数据库表
     * @param tableName 表名
     * @param keyTypes 键<key> <键类型>
     * @return 建表语句
     */
    public static String formCreateTableSqlString(String tableName, Map<String, ColumnType> keyTypes) {
        // Columns come out in the map's iteration order, each followed by a comma, and the last
        // comma is stripped after the loop. keyTypes must be non-empty: with no entries,
        // lastIndexOf returns -1 and deleteCharAt throws. For a single entry name mapped to
        // varchar, the result is CREATE TABLE IF NOT EXISTS t ( name <type text>); where the type
        // text comes from ColumnType.getValue.
        StringBuffer sql = new StringBuffer("CREATE TABLE IF NOT EXISTS " + tableName + " (");
        for (Map.Entry<String, ColumnType> map : keyTypes.entrySet()) {
            sql.append(" ");
            sql.append(map.getKey());
            sql.append(" ");
            sql.append(map.getValue().getValue());
            sql.append(",");
        }
        sql.deleteCharAt(sql.lastIndexOf(","));
        sql.append(");");
        // The finished statement is also printed to standard output.
        System.out.println(sql.toString());
        return sql.toString();
    }


    /**
     * 删除数据库表
     * @param tableName 表名
     * @return
     */
    public static String formDeleteTableSqlString(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    /**
     * 检索数据库类型
     * @param originStr
     * @return
     */
    private static ColumnType isColumnType(Object originStr) {
        // Only boxed wrapper classes match here. A primitive field type such as int.class or
        // boolean.class is not equal to Integer.class or Boolean.class, so it falls through to the
        // varchar default. Byte shares the integer type, and Boolean shares varchar.
        if (originStr.equals(Integer.class)) {
            return ColumnType.integer;
        } else if (originStr.equals(String.class)) {
            return ColumnType.varchar;
        } else if (originStr.equals(Double.class)) {
            return ColumnType.double_point;
        } else if (originStr.equals(Float.class)) {
            return ColumnType.float_point;
        } else if (originStr.equals(Byte.class)) {
            return ColumnType.integer;
        } else if (originStr.equals(Boolean.class)) {
            return ColumnType.varchar;
        } else if (originStr.equals(Date.class)) {
            return ColumnType.timestamp;
        } else {
            return ColumnType.varchar;
        }
    }


    /**
     * 根据对象的类，获得与对象的字段一一对应的列
     * @param clazz 对象的类
     * @return
     */
    public static Map<String, ColumnType> convertColumnByBean(Class clazz) {
        // 获取该对象的类所有字段，属性
        Map<String, ColumnType> keyValueMap = new HashMap<String, ColumnType>();
        // A null class yields an empty map instead of an exception.
        if(clazz == null) return keyValueMap;

        try {
            Field fields[] = clazz.getDeclaredFields();
            for (Field field : fields) {
                // 过滤掉序列化id
                if ("serialVersionUID".equalsIgnoreCase(field.getName())) {
                    continue;
                }
                if (Modifier.isTransient(field.getModifiers())) {
                    continue;
                }
                // Accessibility is turned on for each field and set back to its previous state at
                // the end of that field's iteration.
                boolean oldAccessible = field.isAccessible();    //获取属性的访问状态
                field.setAccessible(true);  // 暴力反射，获取该字段的私有权限
                Class type = field.getType();

                /** 过滤所有键值 */
                if (type != null) {
                    if(type.equals(-1)) continue;
                    if(type.equals("id")) {
                        keyValueMap.put(field.getName(), ColumnType.auto_increment);
                        continue;
                    }

                    if("$change".equals(field.getName())) continue;  //过滤$change

                    keyValueMap.put(field.getName(), isColumnType(type));
                }
                field.setAccessible(oldAccessible);  //恢复属性访问状态
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return keyValueMap;
    }

    /**
     * 对象转Map
     * @param bean
     * @return
     */
    public static Map<String, Object> convertMapByBean(Object bean) {
        Map<String, Object> keyValueMap = new HashMap<String, Object>();
        // An object that Tools.isEmpty treats as empty yields an empty map.
        if(Tools.isEmpty(bean)) return keyValueMap;

        try {
            Class cls = bean.getClass();
            Field fields[] = cls.getDeclaredFields();
            for (Field field : fields) {
                // 过滤掉序列化id
                if ("serialVersionUID".equalsIgnoreCase(field.getName())) {
                    continue;
                }
                if (Modifier.isTransient(field.getModifiers())) {
                    continue;
                }
                boolean oldAccessible = field.isAccessible();    //获取属性的访问状态
                field.setAccessible(true);  // 暴力反射，获取该字段的私有权限
                // Reads the value through the access granted above; primitive values come back
                // boxed.
                Object value = field.get(bean);

                /** 过滤所有非空键值 */
                if (!Tools.isEmpty(value)) {
                    // Fields whose value Tools.isEmpty treats as empty never enter the map, so
                    // they never become filters.
                    keyValueMap.put(field.getName(),value);
                }
                field.setAccessible(oldAccessible);  //恢复属性访问状态
            }
        } catch (Exception e) {
            // A reflection failure is logged, and the entries gathered before it are still
            // returned.
            Log.e(TAG, "object field convert Map failure" + e.toString(), e);
        }

        return keyValueMap;
    }
}
