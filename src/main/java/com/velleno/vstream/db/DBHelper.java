/*
 * Opens the app's SQLite database and builds its schema. On first creation, each DAO singleton
 * supplies the create statement for its entity class, and these run one after another. On an
 * upgrade from a version above 1, the six tables are dropped and rebuilt through onCreate, so
 * stored rows are lost; from version 1, only the create statements run. Downgrades go to
 * SQLiteOpenHelper's default handling.
 */
package com.velleno.vstream.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.entity.GroupVO;
import com.velleno.vstream.entity.PushVO;
import com.velleno.vstream.entity.WiFiVO;

public class DBHelper extends SQLiteOpenHelper {
    private SQLiteDatabase mDB = null;


    public DBHelper(Context context, String name,
                    SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        creatDB(db);
    }

    /**
     * mDB keeps only the first database handed in. Each CREATE runs on its own, so one failing
     * statement does not skip the remaining ones; the exception is logged and swallowed, so
     * onCreate still completes.
     */
    void creatDB(SQLiteDatabase db) {
        Log.i("DDD", "新建数据了");
        if (mDB == null) {
            mDB = db;
        }

        try {
            execCreate(db, DeviceDao.initInstance().getCreateTableString(DeviceVO.class));
            execCreate(db, GroupDao.initInstance().getCreateTableString(GroupVO.class));
            execCreate(db, GroupDeviceDao.initInstance().getCreateTableString(GroupDeviceVO.class));
            execCreate(db, FileInfoDao.initInstance().getCreateTableString(FileVO.class));
            execCreate(db, PushDao.initInstance().getCreateTableString(PushVO.class));
            execCreate(db, WiFiDao.initInstance().getCreateTableString(WiFiVO.class));

        } catch (Exception e) {
            System.out.println(e.getMessage());
            Log.e("my", "db existed");
        }

    }

    /**
     * Any failure is logged under the same 'db existed' message, whatever its cause, and control
     * returns to the caller.
     */
    private void execCreate(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            Log.e("my", "db existed");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DDD", "新建数据了DefenceAreaNameDB");
        // The drop statements have no try around them, so a failing drop ends the upgrade before
        // onCreate runs.
        if (oldVersion > 1) {

            db.execSQL(DeviceDao.initInstance().getDeleteTableString());
            db.execSQL(PushDao.initInstance().getDeleteTableString());
            db.execSQL(WiFiDao.initInstance().getDeleteTableString());
            db.execSQL(FileInfoDao.initInstance().getDeleteTableString());
            db.execSQL(GroupDao.initInstance().getDeleteTableString());
            db.execSQL(GroupDeviceDao.initInstance().getDeleteTableString());
        }
        // Recreates the tables; from version 1 no drops happen, so a create that throws on an
        // existing table is only logged by execCreate.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base implementation throws, so opening with a lower version than the stored one
        // fails.
        super.onDowngrade(db, oldVersion, newVersion);
    }

}
