/*
 * Reads and deletes push-message rows in the t_push table through the SQLite handle and table name
 * held by BasicDao. deleteExistPush removes rows whose did is outside a given list.
 * getConditionPush counts rows for each value of a caller-chosen column, filtered by a PushVO's
 * non-empty fields. getMorePush returns whole rows filtered by an IN list, with optional ordering
 * and paging. Both queries turn each cursor row into a String map, build a PushVO from it with
 * FieldUtils.convertBeanByMap, and on any exception log it and return the rows already collected.
 */
package com.velleno.vstream.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welteren.core.utils.DataConvertUtils;
import com.welteren.core.utils.FieldUtils;
import com.welteren.core.utils.SignEnum;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.entity.PageVO;
import com.velleno.vstream.entity.PushVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 推送消息管理类
 */
public class PushDao extends BasicDao<PushVO> {
    public static final String TABLE_NAME = "t_push";

    /**
     * Shared instance created lazily by initInstance with the no-argument constructor, so its
     * database handle is whatever BasicDao's single-argument constructor sets up.
     */
    private static PushDao pushDao;

    /**
     * 初始化
     * @return
     */
    public static PushDao initInstance() {
        // The first call creates the instance, and every later call returns that same object.
        if (pushDao == null) {
            pushDao = new PushDao();
        }
        return pushDao;
    }

    public PushDao() {
        super(TABLE_NAME);
    }

    /**
     * Hands a caller-supplied database handle to BasicDao together with the table name.
     */
    public PushDao(SQLiteDatabase sqLite) {
        super(sqLite, TABLE_NAME);
    }

    /**
     * 删除不在指定设备列表中的推送记录
     * @param dids
     * @return
     */
    public int deleteExistPush(List<String> dids) {
        // Tools.isEmpty screens the list first, and the explicit isEmpty check means an empty list
        // returns 0 without running any delete.
        if (!Tools.isEmpty(dids)) {
            if (!dids.isEmpty()) {
                // The IN list is built by DataConvertUtils from the ids with SignEnum.SIGN_1 and
                // spliced directly into the where clause, so the delete receives an empty
                // bind-argument array.
                String sql = DataConvertUtils.getSqlStrByStr(SignEnum.SIGN_1, dids);
                StringBuffer whereClause = new StringBuffer();
                whereClause.append(" did not in (").append(sql).append(")");
                // Returns SQLite's count of deleted rows.
                return sqlite.delete(TABLE_NAME, whereClause.toString(), new String[]{});
            }
        }
        return 0;
    }

    /**
     * 根据条件分组统计推送消息
     * @param column
     * @param queryParams
     * @return
     */
    public List<PushVO> getConditionPush(String column, PushVO queryParams) {
        List<PushVO> resDatas = new ArrayList<>();
        Cursor cursor = null;                //查询结果
        try {
            StringBuffer sql = new StringBuffer();
            // The result has one row per distinct value of column, holding that value plus the
            // number of rows as count. Column is inserted as text, so it must be an existing
            // column name.
            sql.append("select ").append(column).append(",count(did) as count").append(" from ").append(tableName);
            // The always-true 1=1 lets every filter be appended the same way as " and key=?"
            // without tracking which filter comes first.
            sql.append(" where ").append(" 1=1 ");  //查询条件
            List<String> params = new ArrayList<>();                //查询条件占位变量指
            // Only fields that convertMapByBean finds non-empty become filters, each bound as its
            // String.valueOf text. For column did and one non-empty field f=5, the query reads
            // select did,count(did) as count from the table where 1=1 and f=? group by did, with
            // bind values ["5"].
            Map<String, Object> queryMap = SQLHelper.convertMapByBean(queryParams);
            for (Map.Entry<String, Object> entry : queryMap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                sql.append(" and ").append(key).append("=?");
                params.add(String.valueOf(value));
            }

            sql.append(" group by ").append(column);
            cursor = sqlite.rawQuery(sql.toString(), params.toArray(new String[]{}));
            // One map is reused for every row, and each row's columns overwrite the previous row's
            // values under the same keys.
            Map<String, Object> rowsMap = new HashMap<>();
            while (cursor.moveToNext()) {
                int cursorPosition = cursor.getPosition();
                int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    String key = cursor.getColumnName(i);
                    String value = cursor.getString(i);
                    // A null or empty id column is replaced by the row's zero-based cursor
                    // position, so the third row gets id "2".
                    if ("id".equals(key)) {
                        if (value == null || value.length() <= 0) {
                            value = String.valueOf(cursorPosition);
                        }
                    }
                    rowsMap.put(key, value);
                }
                // Every value is the String from cursor.getString, so any conversion to PushVO's
                // field types is left to FieldUtils.convertBeanByMap.
                PushVO d = (PushVO) FieldUtils.convertBeanByMap(PushVO.class, rowsMap);
                resDatas.add(d);
            }
        } catch (Exception e) {
            Log.e("PushDao", e.toString(), e);
        } finally {
            // Closing in finally releases the cursor whether the loop finishes or throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return resDatas;
    }

    /**
     * 根据条件分页获取推送消息
     * @param column
     * @param dids 适配多IN查询
     * @param pageVO 分页排序
     * @param current
     * @param size
     * @return
     */
    public List<PushVO> getMorePush(String column, List<String> dids, PageVO pageVO, int current, int size) {
        // column names the field matched against dids, and pageVO supplies the order-by field and
        // direction. size becomes the limit and current is used directly as the row offset, so
        // current=2 and size=10 give limit 10 offset 2, which returns rows 3 to 12.
        List<PushVO> resDatas = new ArrayList<>();
        Cursor cursor = null;                //查询结果
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("select * from ").append(tableName);
            sql.append(" where ").append(" 1=1 ");  //查询条件
            List<String> params = new ArrayList<>();                //查询条件占位变量指

            // dids must not be null: isEmpty would throw inside the try, and the caught exception
            // is logged and an empty list returned. An empty list adds no IN filter, so every row
            // matches.
            if (!dids.isEmpty()) {
                sql.append(" and ").append(column).append(" in ( ");
                int i = 0;
                for (String did : dids) {
                    // Only the last id gets no trailing comma, so three ids produce in ( ?, ?, ? )
                    // with one bind value per id.
                    if (i == (dids.size() - 1)) {
                        sql.append(" ? ");
                    } else {
                        sql.append(" ?,");
                    }
                    params.add(did);
                    i++;
                }
                sql.append(" ) ");
            }

            /** 设置条数排序 */
            if (pageVO != null && pageVO.getField() != null && !"".equals(pageVO.getField())) {
                // Field and sort are appended as unbound text, so they must be valid SQL, such as
                // a column name followed by asc or desc.
                sql.append(" order by ").append(pageVO.getField()).append(" ").append(pageVO.getSort());
            }

            /** 设置分页 */
            if (current != 0 || size != 0) {
                sql.append(" limit ").append(Tools.isEmpty(size) ? 10 : size);
                sql.append(" offset ").append(Tools.isEmpty(current) ? 0 : current);
            }

            cursor = sqlite.rawQuery(sql.toString(), params.toArray(new String[]{}));
            Map<String, Object> rowsMap = new HashMap<>();
            // Rows are mapped the same way as in getConditionPush, including the cursor-position
            // fallback for an empty id.
            while (cursor.moveToNext()) {
                int cursorPosition = cursor.getPosition();
                int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    String key = cursor.getColumnName(i);
                    String value = cursor.getString(i);
                    if ("id".equals(key)) {
                        if (value == null || value.length() <= 0) {
                            value = String.valueOf(cursorPosition);
                        }
                    }
                    rowsMap.put(key, value);
                }
                PushVO d = (PushVO) FieldUtils.convertBeanByMap(PushVO.class, rowsMap);
                resDatas.add(d);
            }
        } catch (Exception e) {
            Log.e("PushDao", e.toString(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resDatas;
    }
}
