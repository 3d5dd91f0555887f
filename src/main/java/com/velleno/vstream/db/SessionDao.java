/*
 * Gives access to the t_account table through BasicDao typed to SessionVO. It adds only a lazily
 * created shared instance and a constructor that binds an existing database handle.
 */
package com.velleno.vstream.db;

import android.database.sqlite.SQLiteDatabase;

import com.velleno.vstream.entity.SessionVO;

/**
 * SessionDao
 */
public class SessionDao extends BasicDao<SessionVO> {
    public static final String TABLE_NAME = "t_account";

    private static SessionDao userDao;

    /**
     * 初始化实例
     * @return
     */
    public static SessionDao initInstance() {
        if (userDao == null) {
            userDao = new SessionDao();
        }
        return userDao;
    }

    public SessionDao() {
        super(TABLE_NAME);
    }

    public SessionDao(SQLiteDatabase sqLite) {
        super(sqLite, TABLE_NAME);
        this.sqlite = sqLite;
    }


}
