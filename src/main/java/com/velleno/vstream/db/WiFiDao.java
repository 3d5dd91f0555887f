/*
 * Gives access to the t_wifi table through BasicDao typed to WiFiVO. initInstance creates one
 * shared instance on its first call and returns it afterwards, and the second constructor binds an
 * existing database handle.
 */
package com.velleno.vstream.db;

import android.database.sqlite.SQLiteDatabase;

import com.velleno.vstream.entity.WiFiVO;

/**
 * WiFi管理类
 */
public class WiFiDao extends BasicDao<WiFiVO> {
    public static final String TABLE_NAME = "t_wifi";

    private static WiFiDao wifiDao;

    /**
     * 初始化实例
     * @return
     */
    public static WiFiDao initInstance() {
        if (wifiDao == null) {
            wifiDao = new WiFiDao();
        }
        return wifiDao;
    }

    public WiFiDao() {
        super(TABLE_NAME);
    }

    public WiFiDao(SQLiteDatabase sqLite) {
        super(sqLite, TABLE_NAME);
        this.sqlite = sqLite;
    }




}
