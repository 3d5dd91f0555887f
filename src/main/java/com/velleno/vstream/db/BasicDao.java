/*
 * Maps beans of type T onto one SQLite table. SQLHelper turns a bean into a column-to-value map,
 * and each operation builds its SQL from that map, binding every value as text through ?
 * placeholders. Updates, deletes, single-row and paged queries and counts share one pattern: a '
 * 1=1 ' base condition followed by ' and col=?' terms. Results go back through FieldUtils, which
 * turns a column-to-string map into a bean of the probe's class. Every operation catches and logs
 * its own exceptions and returns 0, null or a list instead of throwing.
 */
package com.velleno.vstream.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welteren.core.utils.FieldUtils;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.entity.PageVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class BasicDao<T> {
    private final static String TAG = BasicDao.class.getSimpleName();

    /**
     * Open database used by every query; it stays null with the one-argument constructor, which is
     * enough only for building create and drop SQL.
     */
    protected SQLiteDatabase sqlite;
    protected String tableName;

    /**
     * Defaults for offset and page size, used when Tools.isEmpty reports start or limit empty.
     */
    private final static int START = 0;
    private final static int LIMIT = 10;

    public BasicDao(String tableName) {
        this.tableName = tableName;
    }

    public BasicDao(SQLiteDatabase sqlite, String tableName) {
        this.sqlite = sqlite;
        this.tableName = tableName;
    }

    /**
     * Column names and types come from the bean class through SQLHelper; only the SQL text is
     * returned, nothing is executed.
     */
    public String getCreateTableString(Class<T> clazz) {
        Map<String, ColumnType> column = SQLHelper.convertColumnByBean(clazz);
        return SQLHelper.formCreateTableSqlString(tableName, column);
    }

    public String getDeleteTableString() {
        return SQLHelper.formDeleteTableSqlString(tableName);
    }

    /* insert */
    public long insert(T t) {
        // Returns the new row ID from insertOrThrow, or 0 when anything throws, including a
        // constraint violation, since the exception is caught and logged.
        long result = 0l;
        try {
            ContentValues values = new ContentValues();
            Map<String, Object> valueMap = SQLHelper.convertMapByBean(t);
            Set<Entry<String, Object>> valueSet = valueMap.entrySet();
            Iterator<Entry<String, Object>> it = valueSet.iterator();
            while (it.hasNext()) {
                Entry<String, Object> entry = it.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                // Every value is stored as its String.valueOf text, so numbers are written as
                // strings and SQLite column affinity decides the stored type.
                values.put(key, String.valueOf(value));
            }
            result = sqlite.insertOrThrow(tableName, null, values);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return result;
    }

    /* update */
    public long update(Map<String, Object> t, T where) {
        // Returns the number of rows changed, or 0 when the value map is empty, nothing matches,
        // or an exception is logged.
        long result = 0;
        try {
            ContentValues values = new ContentValues();
            // Returning early keeps an UPDATE with no columns from reaching the database, where
            // SQLiteDatabase.update rejects empty values.
            if (t.isEmpty()) {
                return 0;
            }
            Set<Entry<String, Object>> valueSet = t.entrySet();
            Iterator<Entry<String, Object>> it = valueSet.iterator();
            while (it.hasNext()) {
                Entry<String, Object> entry = it.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                values.put(key, String.valueOf(value));
            }

            StringBuffer wherestring = new StringBuffer();
            // The ' 1=1 ' prefix lets each condition be appended as ' and key=?' with no special
            // case for the first term; with no conditions the whole table matches.
            wherestring.append(" 1=1 ");

            Map<String, Object> whereparmes = SQLHelper.convertMapByBean(where);
            Set<Entry<String, Object>> whereSet = whereparmes.entrySet();
            Iterator<Entry<String, Object>> itWhere = whereSet.iterator();
            List<String> whereVal = new ArrayList<String>();
            while (itWhere.hasNext()) {
                Entry<String, Object> entry = itWhere.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                wherestring.append(" and ");
                wherestring.append(key);
                wherestring.append("=?");
                // Placeholders and arguments are filled in the same loop, so the nth ? always
                // binds the nth value. Example: where bean {id=5, name=a} yields, in map iteration
                // order, ' 1=1  and id=? and name=?' with args [5, a].
                whereVal.add(String.valueOf(value));
            }
            result = sqlite.update(tableName, values,
                    wherestring.toString(),
                    whereVal.toArray(new String[]{}));
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return result;
    }

    /* update */
    public long update(T t, T where) {
        // Works like the map form, but the new values come from a bean through SQLHelper; a bean
        // that maps to no entries returns 0.
        long result = 0;
        try {
            ContentValues values = new ContentValues();
            Map<String, Object> valueMap = SQLHelper.convertMapByBean(t);
            if (valueMap.isEmpty()) {
                return 0;
            }
            Set<Entry<String, Object>> valueSet = valueMap.entrySet();
            Iterator<Entry<String, Object>> it = valueSet.iterator();
            while (it.hasNext()) {
                Entry<String, Object> entry = it.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                values.put(key, String.valueOf(value));
            }

            StringBuffer wherestring = new StringBuffer();
            wherestring.append(" 1=1 ");

            // If the where bean maps to no entries, only ' 1=1 ' remains and every row in the
            // table is updated.
            Map<String, Object> whereparmes = SQLHelper.convertMapByBean(where);
            Set<Entry<String, Object>> whereSet = whereparmes.entrySet();
            Iterator<Entry<String, Object>> itWhere = whereSet.iterator();
            List<String> whereVal = new ArrayList<String>();
            while (itWhere.hasNext()) {
                Entry<String, Object> entry = itWhere.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                wherestring.append(" and ");
                wherestring.append(key);
                wherestring.append("=?");
                whereVal.add(String.valueOf(value));
            }

            result = sqlite.update(tableName, values,
                    wherestring.toString(),
                    whereVal.toArray(new String[]{}));

        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return result;
    }

    /* delete */
    public long delete(T where) {
        // Deletes rows matching every mapped field of the bean and returns the count; a bean that
        // maps to nothing leaves ' 1=1 ' and deletes every row.
        long result = 0;
        try {
            Map<String, Object> whereparmes = SQLHelper.convertMapByBean(where);
            Set<Entry<String, Object>> whereSet = whereparmes.entrySet();
            Iterator<Entry<String, Object>> it = whereSet.iterator();
            StringBuffer wherestring = new StringBuffer();
            wherestring.append(" 1=1 ");
            List<String> whereVal = new ArrayList<String>();
            for (; it.hasNext(); ) {
                Entry<String, Object> entry = it.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                wherestring.append(" and ");
                wherestring.append(key);
                wherestring.append("=?");
                whereVal.add(String.valueOf(value));
            }
            result = sqlite.delete(tableName, wherestring.toString(), whereVal.toArray(new String[]{}));
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        return result;
    }

    /**
     * 查询条件
     */
    public T find(T t) {
        // Returns a bean built from the first matching row, or null when no row matches or an
        // exception is logged.
        T reg = null;
        try {
            StringBuffer selectsql = new StringBuffer();
            selectsql.append("select * from ");
            selectsql.append(tableName);
            selectsql.append(" where ");
            selectsql.append(" 1=1 ");

            Map<String, Object> valueMap = SQLHelper.convertMapByBean(t);
            Set<Entry<String, Object>> valueSet = valueMap.entrySet();
            Iterator<Entry<String, Object>> it = valueSet.iterator();
            List<String> selectVals = new ArrayList<String>();
            while (it.hasNext()) {
                Entry<String, Object> entry = it.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                selectsql.append(" and ");
                selectsql.append(key);
                selectsql.append("=?");
                selectVals.add(String.valueOf(value));
            }
            // limit 1 with offset START (0) caps the result at one row, so the cursor loop fills
            // selectMap at most once.
            selectsql.append(" limit 1 ");
            selectsql.append(" offset ").append(START);

            Cursor cursor = sqlite.rawQuery(selectsql.toString(), selectVals.toArray(new String[]{}));
            Map<String, Object> selectMap = new HashMap<String, Object>();
            while (cursor.moveToNext()) {
                int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    String columnName = cursor.getColumnName(i);
                    String columnVal = cursor.getString(i);
                    selectMap.put(columnName, columnVal);
                }
            }
            cursor.close();
            // An empty map means no row was found; otherwise the result bean has the probe's
            // runtime class.
            if (!selectMap.isEmpty()) {
                reg = (T) FieldUtils.convertBeanByMap(t.getClass(), selectMap);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return reg;
    }

    /**
     * 按条件分页查询
     */
    public List<T> findBatch(T t, PageVO pages, Integer start, Integer limit) {
        // Returns beans of t's class for rows matching every mapped field of t, optionally ordered
        // and paged; after an exception the list holds whatever rows were read before it.
        List<T> resultList = new ArrayList<T>();
        try {
            StringBuffer selectsql = new StringBuffer();
            selectsql.append("select * from ");
            selectsql.append(tableName);
            selectsql.append(" where ");
            selectsql.append(" 1=1 ");

            Map<String, Object> where = new HashMap<String, Object>();
            List<String> selectVals = new ArrayList<String>();
            if (t != null) {
                where = SQLHelper.convertMapByBean(t);
            }
            Set<Entry<String, Object>> valueSet = where.entrySet();
            Iterator<Entry<String, Object>> it = valueSet.iterator();
            while (it.hasNext()) {
                Entry<String, Object> entry = it.next();
                String key = entry.getKey();
                Object value = entry.getValue();

                selectsql.append(" and ");
                selectsql.append(key);
                selectsql.append("=?");
                selectVals.add(String.valueOf(value));
            }
            // Ordering is added only when PageVO names a field; the field and sort text go into
            // the SQL string as given, not as bound arguments.
            if (pages != null && pages.getField() != null
                    && !"".equals(pages.getField())) {
                selectsql.append(" order by ").append(pages.getField())
                        .append(" ").append(pages.getSort());
            }
            // Paging is added only when limit or start is nonzero; with both 0 every matching row
            // is returned. Example: start 20, limit 10 gives ' limit 10 offset 20', rows 21 to 30.
            if (limit != 0 || start != 0) {
                selectsql.append(" limit ");
                selectsql.append((Tools.isEmpty(limit) ? LIMIT : limit));

                selectsql.append(" offset ");
                selectsql.append(Tools.isEmpty(start) ? START : start);
            }
            Cursor cursor = sqlite.rawQuery(selectsql.toString(), selectVals.toArray(new String[]{}));

            // One map is reused across rows; every row of a result set has the same columns, so
            // each row overwrites every key before the bean is built.
            Map<String, Object> selectMap = new HashMap<String, Object>();
            while (cursor.moveToNext()) {
                int posation = cursor.getPosition();
                int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    String columnName = cursor.getColumnName(i);
                    String columnVal = cursor.getString(i);
                    // Example: the third row (position 2) with an empty id gets id '2', so rows
                    // without a stored id still differ within this result.
                    if ("id".equals(columnName) && (columnVal == null || columnVal.length() <= 0)) {
                        columnVal = String.valueOf(posation);
                    }
                    selectMap.put(columnName, columnVal);
                }
                T beans = (T) FieldUtils.convertBeanByMap(t.getClass(),
                        selectMap);
                resultList.add(beans);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        return resultList;
    }


    /**
     * Matches rows equal to any one of the given beans: each bean's fields are ANDed, and the
     * beans are ORed inside one parenthesised group. A null or empty list returns an empty list
     * without querying.
     */
    public List<T> findBatch(List<T> where, PageVO pages, Integer start,
                             Integer limit) {
        List<T> resultList = new ArrayList<T>();
        try {
            StringBuffer selectsql = new StringBuffer();
            selectsql.append("select * from ");
            selectsql.append(tableName);
            selectsql.append(" where ");
            selectsql.append(" 1=1 ");

            List<String> selectVals = new ArrayList<String>();
            if (where != null && !where.isEmpty()) {
                T bean = where.get(0);
                List<Map<String, Object>> valueMapList = new ArrayList<Map<String, Object>>();
                for (T t : where) {
                    Map<String, Object> beanMap = SQLHelper.convertMapByBean(t);
                    valueMapList.add(beanMap);
                }

                if (!valueMapList.isEmpty()) {
                    selectsql.append(" and ( ");
                }
                Iterator<Map<String, Object>> listit = valueMapList.iterator();
                int listCount = 0;
                while (listit.hasNext()) {
                    Map<String, Object> valueMap = listit.next();
                    // Example: beans {a=1, b=2} and {c=3} give ' and ( a=? and b=? or c=? ) ' with
                    // args [1, 2, 3]; AND binds tighter than OR in SQL, so each bean stays its own
                    // alternative.
                    if (listCount > 0) {
                        selectsql.append(" or ");
                    }

                    Set<Entry<String, Object>> valueSet = valueMap.entrySet();
                    Iterator<Entry<String, Object>> valueit = valueSet.iterator();
                    int valueCount = 0;
                    while (valueit.hasNext()) {
                        Entry<String, Object> entry = valueit.next();
                        valueCount++;
                        if (valueCount > 1) {
                            selectsql.append(" and ");
                        }
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        selectsql.append(key);
                        selectsql.append("=?");
                        selectVals.add(String.valueOf(value));
                    }
                    // A bean that maps to no fields contributes ' 1=1 ', so that alternative
                    // matches every row.
                    if (valueCount == 0) {
                        selectsql.append(" 1=1 ");
                    }
                    listCount++;
                }
                if (!valueMapList.isEmpty()) {
                    selectsql.append(" ) ");
                }
                if (pages != null && pages.getField() != null
                        && !"".equals(pages.getField())) {
                    selectsql.append(" order by ").append(pages.getField())
                            .append(" ").append(pages.getSort());
                }

                // Unlike the single-bean form, limit and offset are always added here, falling
                // back to LIMIT and START when Tools.isEmpty reports them empty.
                selectsql.append(" limit ");
                selectsql.append(Tools.isEmpty(limit) ? LIMIT : limit);
                selectsql.append(" offset ");
                selectsql.append(Tools.isEmpty(start) ? START : start);

                Cursor cursor = sqlite.rawQuery(selectsql.toString(), selectVals.toArray(new String[]{}));

                Map<String, Object> selectMap = new HashMap<String, Object>();
                while (cursor.moveToNext()) {
                    int posation = cursor.getPosition();
                    int columnCount = cursor.getColumnCount();
                    for (int i = 0; i < columnCount; i++) {
                        String columnName = cursor.getColumnName(i);
                        String columnVal = cursor.getString(i);
                        // A null or empty id is replaced by the 0-based row position.
                        if ("id".equals(columnName) && (columnVal == null || columnVal.length() <= 0)) {
                            columnVal = String.valueOf(posation);
                        }
                        selectMap.put(columnName, columnVal);
                    }
                    // Result beans take the class of the first list element.
                    T beans = (T) FieldUtils.convertBeanByMap(bean.getClass(), selectMap);
                    resultList.add(beans);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        return resultList;
    }

    /**
     * Counts rows matching every mapped field of t, or all rows when t is null; returns 0 if the
     * query throws.
     */
    public int getCount(T t) {
        int result = 0;
        try {
            StringBuffer selectsql = new StringBuffer();
            selectsql.append("select count(*) as total from ");
            selectsql.append(tableName);
            selectsql.append(" where ");
            selectsql.append(" 1=1 ");

            List<String> selectVals = new ArrayList<String>();
            Map<String, Object> where = new HashMap<String, Object>();
            if (t != null) {
                where = SQLHelper.convertMapByBean(t);
            }
            Set<Entry<String, Object>> valueSet = where.entrySet();
            Iterator<Entry<String, Object>> it = valueSet.iterator();
            while (it.hasNext()) {
                Entry<String, Object> entry = it.next();
                String key = entry.getKey();
                Object value = entry.getValue();

                selectsql.append(" and ");
                selectsql.append(key);
                selectsql.append("=?");
                selectVals.add(String.valueOf(value));
            }

            Cursor cursor = sqlite.rawQuery(selectsql.toString(), selectVals.toArray(new String[]{}));

            // count(*) yields exactly one row, so this loop reads the total once from column 0.
            while (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return result;
    }

}
