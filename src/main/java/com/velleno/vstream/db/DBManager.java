/*
 * Static front end to the app's SQLite database, covering devices, groups, group memberships, file
 * records, push records and saved Wi-Fi networks. Every method runs under the DBManager class lock
 * and follows the same steps. It opens a writable connection through a new DBHelper with the fixed
 * name and version, wraps it in a new table-specific DAO, and makes its DAO call (one call per
 * list element in removePush). It then closes the connection and returns the DAO's result, if any.
 * No connection or DAO is kept between calls, so callers need no setup and no particular call
 * order. Update methods build a separate criteria object from key fields to pick the target rows.
 */
package com.velleno.vstream.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velleno.vstream.entity.DeviceVO;
import com.velleno.vstream.entity.FileVO;
import com.velleno.vstream.entity.GroupDeviceVO;
import com.velleno.vstream.entity.GroupVO;
import com.velleno.vstream.entity.PageVO;
import com.velleno.vstream.entity.PushVO;
import com.velleno.vstream.entity.WiFiVO;

import java.util.List;
import java.util.Map;

/**
 * Holds no instance state. The only shared coordination is the monitor on DBManager.class, which
 * every method takes, so database work done through this class never overlaps across threads.
 */
public class DBManager {


    public static final String TAG = "P6SData";

    /**
     * File name given to every DBHelper built here, so all tables handled below live in this one
     * database file.
     */
    public static final String DataBaseName = "P6SDatabase.db";

    /**
     * Schema version passed to every DBHelper constructor in this class; all methods share it, so
     * changing it affects every open at once.
     */
    public static final int DataBaseVersion = 85;

    /**
     * Inserts one device row and returns the DAO's insert result. The caller's DeviceVO is changed
     * in place: when it has no create time, the current epoch milliseconds are stored in it first.
     * This timestamp is what lets findDevices, which sorts by createTime descending, put newer
     * devices first.
     */
    public static long addDevice(Context context, DeviceVO deviceVO) {
        synchronized (DBManager.class) {
            long flag;
            synchronized (DBManager.class) {
                // A fresh helper and connection are made for each call. The connection is closed
                // before the lock is released, so no other method here ever sees it open.
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                if (deviceVO.getCreateTime() == null || "".equals(deviceVO.getCreateTime())) {
                    deviceVO.setCreateTime(System.currentTimeMillis());
                }
                DeviceDao deviceDao = new DeviceDao(sqliteDatabase);
                flag = deviceDao.insert(deviceVO);
                sqliteDatabase.close();
            }
            return flag;
        }
    }

    /**
     * Writes the device's bean fields, converted to a column map, to the rows matching its userId
     * and did, and returns the DAO's update result.
     */
    public static long updateDevice(Context context, DeviceVO deviceVO) {
        synchronized (DBManager.class) {
            long flag;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                DeviceDao deviceDao = new DeviceDao(sqliteDatabase);
                Map<String, Object> map = SQLHelper.convertMapByBean(deviceVO);
                // A null, empty or whitespace-only password is written as the empty string, so for
                // example "   " is stored as "". Any other password is written as converted.
                if(deviceVO.getPassword() ==null || deviceVO.getPassword().trim().length() ==0){
                    map.put("password","");
                }
                // The criteria object is built from userId and did, so rows are chosen by that
                // pair rather than by the rest of deviceVO.
                flag = deviceDao.update(map, new DeviceVO(deviceVO.getUserId(), deviceVO.getDid()));
                sqliteDatabase.close();
            }
            return flag;
        }
    }

    /**
     * Returns the devices matching the fields of entity, newest createTime first. It asks for
     * offset 0 with Integer.MAX_VALUE as the limit, so no practical cap is requested.
     */
    public static List<DeviceVO> findDevices(Context context, DeviceVO entity) {
        synchronized (DBManager.class) {
            List<DeviceVO> devices;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                DeviceDao deviceDao = new DeviceDao(sqliteDatabase);
                PageVO page = new PageVO();
                page.setField("createTime");
                page.setSort("desc");
                devices = deviceDao.findBatch(entity, page, 0, Integer.MAX_VALUE);
                sqliteDatabase.close();
            }
            return devices;
        }
    }

    /**
     * Paged variant. Offset and limit go straight to the DAO, and a null page object is passed, so
     * no sort field or direction is set here.
     */
    public static List<DeviceVO> findBatchDevices(Context context, DeviceVO entity, Integer offset, Integer limit) {
        synchronized (DBManager.class) {
            List<DeviceVO> devices;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                DeviceDao deviceDao = new DeviceDao(sqliteDatabase);
                devices = deviceDao.findBatch(entity, null, offset, limit);
                sqliteDatabase.close();
            }
            return devices;
        }
    }

    /**
     * Deletes the device rows matching terminal. The DAO's delete result is not returned to the
     * caller.
     */
    public static void deleteDevices(Context context, DeviceVO terminal) {
        synchronized (DBManager.class) {
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                DeviceDao deviceDao = new DeviceDao(sqliteDatabase);
                deviceDao.delete(terminal);
                sqliteDatabase.close();
            }
        }
    }
    // -------------------------------------------------------------------------------------------------分组
    public static long addGroup(Context context, GroupVO groupVO) {
        synchronized (DBManager.class) {
            long flag;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                GroupDao groupDao = new GroupDao(sqliteDatabase);
                flag = groupDao.insert(groupVO);
                sqliteDatabase.close();
            }
            return flag;
        }
    }

    /**
     * Writes all bean fields of groupVO, as a column map, to the rows matched by a criteria object
     * built from its id and userId.
     */
    public static long updateGroup(Context context, GroupVO groupVO) {
        synchronized (DBManager.class) {
            long flag;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                GroupDao groupDao = new GroupDao(sqliteDatabase);
                flag = groupDao.update(SQLHelper.convertMapByBean(groupVO), new GroupVO(groupVO.getId(), groupVO.getUserId()));
                sqliteDatabase.close();
            }
            return flag;
        }
    }

    /**
     * Returns the matching groups, newest createTime first. It requests offset 0 and limit 100,
     * whereas findDevices asks for Integer.MAX_VALUE.
     */
    public static List<GroupVO> findGroups(Context context, GroupVO entity) {
        synchronized (DBManager.class) {
            List<GroupVO> groups;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                GroupDao groupDao = new GroupDao(sqliteDatabase);
                PageVO page = new PageVO();
                page.setField("createTime");
                page.setSort("desc");
                groups = groupDao.findBatch(entity, page, 0, 100);
                sqliteDatabase.close();
            }
            return groups;
        }
    }

    /**
     * Paged group query. It passes a null page object, so the only ordering is whatever the DAO
     * applies by default.
     */
    public static List<GroupVO> findBatchGroups(Context context, GroupVO entity, Integer offset, Integer limit) {
        synchronized (DBManager.class) {
            List<GroupVO> groups;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                GroupDao groupDao = new GroupDao(sqliteDatabase);
                groups = groupDao.findBatch(entity, null, offset, limit);
                sqliteDatabase.close();
            }
            return groups;
        }
    }

    /**
     * Deletes the group rows matching groupVO, using the same connection-per-call steps; nothing
     * is returned.
     */
    public static void deleteGroups(Context context, GroupVO groupVO) {
        synchronized (DBManager.class) {
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                GroupDao groupDao = new GroupDao(sqliteDatabase);
                groupDao.delete(groupVO);
                sqliteDatabase.close();
            }
        }
    }
    // ----------------------------------------------------------------------------------------------分组设备
    public static long addGroupDevice(Context context, GroupDeviceVO groupDeviceVO) {
        synchronized (DBManager.class) {
            long flag;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                GroupDeviceDao groupDeviceDao = new GroupDeviceDao(sqliteDatabase);
                if (groupDeviceVO.getCreateTime() == null || "".equals(groupDeviceVO.getCreateTime())) {
                    groupDeviceVO.setCreateTime(String.valueOf(System.currentTimeMillis()));
                }
                flag = groupDeviceDao.insert(groupDeviceVO);
                sqliteDatabase.close();
            }
            return flag;
        }
    }

    /**
     * The target row is matched by its id.
     */
    public static long updateGroupDevice(Context context, GroupDeviceVO groupDeviceVO) {
        synchronized (DBManager.class) {
            long flag;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                GroupDeviceDao groupDeviceDao = new GroupDeviceDao(sqliteDatabase);
                // All bean fields of groupDeviceVO become the column map written to that row. The
                // criteria object is built from the id alone.
                flag = groupDeviceDao.update(SQLHelper.convertMapByBean(groupDeviceVO), new GroupDeviceVO(groupDeviceVO.getId()));
                sqliteDatabase.close();
            }
            return flag;
        }
    }

    /**
     * Same ordering and 100-row request as findGroups, with the sort direction written in upper
     * case as DESC.
     */
    public static List<GroupDeviceVO> findGroupDevices(Context context, GroupDeviceVO entity) {
        synchronized (DBManager.class) {
            List<GroupDeviceVO> groups;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                GroupDeviceDao groupDeviceDao = new GroupDeviceDao(sqliteDatabase);
                PageVO page = new PageVO();
                page.setField("createTime");
                page.setSort("DESC");
                groups = groupDeviceDao.findBatch(entity, page, 0, 100);
                sqliteDatabase.close();
            }
            return groups;
        }
    }

    /**
     * Paged membership query with offset and limit passed through unchanged and no page object.
     */
    public static List<GroupDeviceVO> findBatchGroupDevices(Context context, GroupDeviceVO entity, Integer offset, Integer limit) {
        synchronized (DBManager.class) {
            List<GroupDeviceVO> groups;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                GroupDeviceDao groupDeviceDao = new GroupDeviceDao(sqliteDatabase);
                groups = groupDeviceDao.findBatch(entity, null, offset, limit);
                sqliteDatabase.close();
            }
            return groups;
        }
    }

    /**
     * Deletes the membership rows matching groupDeviceVO; nothing is returned.
     */
    public static void deleteGroupDevices(Context context, GroupDeviceVO groupDeviceVO) {
        synchronized (DBManager.class) {
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                GroupDeviceDao groupDeviceDao = new GroupDeviceDao(sqliteDatabase);
                groupDeviceDao.delete(groupDeviceVO);
                sqliteDatabase.close();
            }
        }
    }
    // -------------------------------------------------------------------------------------------------文件管理
    public static void addFileInfo(Context context, FileVO deviceVO) {
        synchronized (DBManager.class) {
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                FileInfoDao fileInfoDao = new FileInfoDao(sqliteDatabase);
                fileInfoDao.insert(deviceVO);
                sqliteDatabase.close();
            }
        }
    }

    /**
     * Deletes the file records matching terminal; nothing is returned.
     */
    public static void deleteFileInfo(Context context, FileVO terminal) {
        synchronized (DBManager.class) {
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                FileInfoDao fileInfoDao = new FileInfoDao(sqliteDatabase);
                fileInfoDao.delete(terminal);
                sqliteDatabase.close();
            }
        }
    }

    /**
     * Filters by the fields of a single FileVO example, with offset and limit passed through
     * unchanged and no page object.
     */
    public static List<FileVO> findBatchFileInfo(Context context, FileVO entity, Integer offset, Integer limit) {
        synchronized (DBManager.class) {
            List<FileVO> deviceFileInfos;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                FileInfoDao fileInfoDao = new FileInfoDao(sqliteDatabase);
                deviceFileInfos = fileInfoDao.findBatch(entity, null, offset, limit);
                sqliteDatabase.close();
            }
            return deviceFileInfos;
        }
    }
    /**
     * Overload that hands a list of FileVO to the DAO's list-taking findBatch instead of one
     * example object. Paging works the same way, with a null page object.
     */
    public static List<FileVO> findBatchFileInfo(Context context, List<FileVO> fids, Integer offset, Integer limit) {
        synchronized (DBManager.class) {
            List<FileVO> deviceFileInfos;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                FileInfoDao fileInfoDao = new FileInfoDao(sqliteDatabase);
                deviceFileInfos = fileInfoDao.findBatch(fids,null,offset,limit);
                sqliteDatabase.close();
            }
            return deviceFileInfos;
        }
    }

    // ---------------------------------------------------------------------------------------------- 推送记录
    public static long addPush(Context context, PushVO pushVO) {
        synchronized (DBManager.class) {
            long flag;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                PushDao pushDao = new PushDao(sqliteDatabase);
                flag = pushDao.insert(pushVO);
                sqliteDatabase.close();
            }
            return flag;
        }
    }

    /**
     * Unlike the other updates, this passes pushVO itself rather than a converted map. Rows are
     * matched on type, did, channel and time together.
     */
    public static long updatePush(Context context, PushVO pushVO) {
        synchronized (DBManager.class) {
            long flag;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                PushDao pushDao = new PushDao(sqliteDatabase);
                flag = pushDao.update(pushVO, new PushVO(pushVO.getType(), pushVO.getDid(), pushVO.getChannel(), pushVO.getTime()));
                sqliteDatabase.close();
            }
            return flag;
        }
    }

    /**
     * Deletes each listed push by its type, did, channel and time key, all on one connection. An
     * empty list still opens and closes a connection but deletes nothing.
     */
    public static long removePush(Context context, List<PushVO> pushVO) {
        synchronized (DBManager.class) {
            long flag = 0;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                PushDao pushDao = new PushDao(sqliteDatabase);
                for (PushVO p : pushVO) {
                    pushDao.delete(new PushVO(p.getType(), p.getDid(), p.getChannel(), p.getTime()));
                }
                sqliteDatabase.close();
            }
            return flag;
        }
    }

    /**
     * Passes the whole list of strings to deleteExistPush in a single call and returns its result.
     */
    public static long removeExistPush(Context context, List<String> pushVO) {
        synchronized (DBManager.class) {
            long flag;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                PushDao pushDao = new PushDao(sqliteDatabase);
                flag = pushDao.deleteExistPush(pushVO);
                sqliteDatabase.close();
            }
            return flag;
        }
    }

    /**
     * The only push query where the caller controls ordering, through pageVO. A null pageVO is
     * passed on as is.
     */
    public static List<PushVO> findBatchPush(Context context, PushVO entity, PageVO pageVO, Integer offset, Integer limit) {
        synchronized (DBManager.class) {
            List<PushVO> pushs;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                PushDao pushDao = new PushDao(sqliteDatabase);
                pushs = pushDao.findBatch(entity, pageVO, offset, limit);
                sqliteDatabase.close();
            }
            return pushs;
        }
    }
    /**
     * Hands the time string and the example entity to getConditionPush and returns its list. How
     * time narrows the result is decided in PushDao.
     */
    public static List<PushVO> findConditionPush(Context context, String time, PushVO entity) {
        synchronized (DBManager.class) {
            List<PushVO> pushs;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                PushDao pushDao = new PushDao(sqliteDatabase);
                pushs = pushDao.getConditionPush(time,entity);
                sqliteDatabase.close();
            }
            return pushs;
        }
    }
    /**
     * Forwards the caller's sql string, id list, page, offset and limit to getMorePush unchanged.
     */
    public static List<PushVO> findMorePush(Context context, String sql, List<String> ids,PageVO pageVO, int offset, int limit) {
        synchronized (DBManager.class) {
            List<PushVO> pushs;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                PushDao pushDao = new PushDao(sqliteDatabase);
                pushs = pushDao.getMorePush(sql, ids,pageVO,offset,limit);
                sqliteDatabase.close();
            }
            return pushs;
        }
    }


    /**
     * Returns PushDao.getCount for the example entity as an int, using the same
     * connection-per-call steps as the queries.
     */
    public static int getCountPush(Context context, PushVO entity) {
        synchronized (DBManager.class) {
            int pushs;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                PushDao pushDao = new PushDao(sqliteDatabase);
                pushs = pushDao.getCount(entity);
                sqliteDatabase.close();
            }
            return pushs;
        }
    }

    // ---------------------------------------------------------------------------------------------- WIFI
    public static long addWifi(Context context, WiFiVO wiFiVO) {
        synchronized (DBManager.class) {
            long flag;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                WiFiDao deviceDao = new WiFiDao(sqliteDatabase);
                flag = deviceDao.insert(wiFiVO);
                sqliteDatabase.close();
            }
            return flag;
        }
    }

    /**
     * The target row is matched by the SSID carried in wiFiVO itself, so this update cannot change
     * a stored network's SSID.
     */
    public static long updateWifi(Context context, WiFiVO wiFiVO) {
        synchronized (DBManager.class) {
            long flag;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                WiFiDao deviceDao = new WiFiDao(sqliteDatabase);
                Map<String, Object> map = SQLHelper.convertMapByBean(wiFiVO);
                flag = deviceDao.update(map, new WiFiVO(wiFiVO.getSsid()));
                sqliteDatabase.close();
            }
            return flag;
        }
    }

    /**
     * Returns the DAO's single find result for the example entity, rather than a list.
     */
    public static WiFiVO findWifi(Context context, WiFiVO entity) {
        synchronized (DBManager.class) {
            WiFiVO wiFiVO;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                WiFiDao deviceDao = new WiFiDao(sqliteDatabase);
                wiFiVO = deviceDao.find(entity);
                sqliteDatabase.close();
            }
            return wiFiVO;
        }
    }

    /**
     * Paged Wi-Fi query with offset and limit passed through unchanged and no page object.
     */
    public static List<WiFiVO> findBatchWifi(Context context, WiFiVO entity, Integer offset, Integer limit) {
        synchronized (DBManager.class) {
            List<WiFiVO> wiFis;
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                WiFiDao deviceDao = new WiFiDao(sqliteDatabase);
                wiFis = deviceDao.findBatch(entity, null, offset, limit);
                sqliteDatabase.close();
            }
            return wiFis;
        }
    }

    /**
     * Deletes the Wi-Fi rows matching wiFiVO; nothing is returned.
     */
    public static void deleteWifi(Context context, WiFiVO wiFiVO) {
        synchronized (DBManager.class) {
            synchronized (DBManager.class) {
                SQLiteDatabase sqliteDatabase = new DBHelper(context, DataBaseName, null, DataBaseVersion).getWritableDatabase();
                WiFiDao deviceDao = new WiFiDao(sqliteDatabase);
                deviceDao.delete(wiFiVO);
                sqliteDatabase.close();
            }
        }
    }


}
