/*
 * Binds the generic BasicDao to the t_group_device table for GroupDeviceVO rows. DBManager builds
 * one for each call from an open connection. initInstance lazily keeps one shared instance made
 * through the table-name-only constructor.
 */
package com.velleno.vstream.db;

import android.database.sqlite.SQLiteDatabase;

import com.velleno.vstream.entity.GroupDeviceVO;

public class GroupDeviceDao extends BasicDao<GroupDeviceVO> {
    public static final String TABLE_NAME = "t_group_device";
    private static GroupDeviceDao groupDao;

    public static GroupDeviceDao initInstance(){
        if(groupDao == null) {
            groupDao = new GroupDeviceDao();
        }
        return groupDao;
    }


    public GroupDeviceDao() {
        super(TABLE_NAME);
    }

    public GroupDeviceDao(SQLiteDatabase sqliteDatabase) {
        super(sqliteDatabase, TABLE_NAME);
        // Also stores the connection in the inherited sqlite field.
        this.sqlite = sqliteDatabase;
    }

}
