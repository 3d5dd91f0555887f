/*
 * Binds the generic BasicDao to the t_device table for DeviceVO rows. DBManager builds one for
 * each call from an open connection. initInstance lazily keeps one shared instance made through
 * the table-name-only constructor.
 */
package com.velleno.vstream.db;

import android.database.sqlite.SQLiteDatabase;

import com.velleno.vstream.entity.DeviceVO;

public class DeviceDao extends BasicDao<DeviceVO> {
    public static final String TABLE_NAME = "t_device";
    private static DeviceDao deviceDao;

    public static DeviceDao initInstance(){
        if(deviceDao == null) {
            deviceDao = new DeviceDao();
        }
        return deviceDao;
    }

    public DeviceDao() {
        super(TABLE_NAME);
    }

    public DeviceDao(SQLiteDatabase sqliteDatabase) {
        super(sqliteDatabase, TABLE_NAME);
        // Also stores the connection in the inherited sqlite field after the superclass
        // constructor has run.
        this.sqlite = sqliteDatabase;
    }
}
