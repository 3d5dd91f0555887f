/*
 * Binds the generic BasicDao to the t_file_info table for FileVO rows. DBManager builds one for
 * each call from an open connection. initInstance lazily keeps one shared instance made through
 * the table-name-only constructor.
 */
package com.velleno.vstream.db;

import android.database.sqlite.SQLiteDatabase;

import com.velleno.vstream.entity.FileVO;

public class FileInfoDao extends BasicDao<FileVO> {
    public static final String TABLE_NAME = "t_file_info";
    private static FileInfoDao fileInfoDao;

    public static FileInfoDao initInstance(){
        if(fileInfoDao == null) {
            fileInfoDao = new FileInfoDao();
        }
        return fileInfoDao;
    }


    public FileInfoDao() {
        super(TABLE_NAME);
    }

    public FileInfoDao(SQLiteDatabase sqliteDatabase) {
        super(sqliteDatabase, TABLE_NAME);
        // Also stores the connection in the inherited sqlite field.
        this.sqlite = sqliteDatabase;
    }
}
