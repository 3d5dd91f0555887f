/*
 * Binds the generic BasicDao to the t_group_info table for GroupVO rows. DBManager builds one for
 * each call from an open connection. initInstance lazily keeps one shared instance made with the
 * table name only.
 */
package com.velleno.vstream.db;

import android.database.sqlite.SQLiteDatabase;

import com.velleno.vstream.entity.GroupVO;

public class GroupDao  extends BasicDao<GroupVO> {
    public static final String TABLE_NAME = "t_group_info";
    private static GroupDao groupDao;

    public static GroupDao initInstance(){
        if(groupDao == null) {
            groupDao = new GroupDao();
        }
        return groupDao;
    }


    public GroupDao() {
        super(TABLE_NAME);
    }

    public GroupDao(SQLiteDatabase sqliteDatabase) {
        super(sqliteDatabase, TABLE_NAME);
        // Also stores the connection in the inherited sqlite field.
        this.sqlite = sqliteDatabase;
    }

}
