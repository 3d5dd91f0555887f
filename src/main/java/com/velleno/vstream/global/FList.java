/*
 * Keeps one process-wide registry of DeviceVO records in two static structures: an ordered list
 * for access by position and a map keyed by did for lookup. Mutators write both structures.
 * Callers reach it through getInstance and read or change entries by index or did. The state
 * setters change the online value, password flag, playback, too-many or mask flag on the list item
 * and put that item back into the map. insert and update also start a background thread that calls
 * DevicesManage.getInstance().checkStatus for the did, and updateOnlineState posts such checks for
 * the whole list.
 */
package com.velleno.vstream.global;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.DeviceVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FList {
    /**
     * The single instance is created at class load, and the list and map are static, so every
     * caller shares the same data.
     */
    private static FList manager = new FList();
    private static List<DeviceVO> lists = new ArrayList<DeviceVO>();
    /**
     * A TreeMap keyed by did, so map().values() iterates in sorted did order, not in list order; a
     * TreeMap with natural ordering cannot take a null key.
     */
    private static Map<String, DeviceVO> maps = new TreeMap<String, DeviceVO>();

    public static FList getInstance() {
        return manager;
    }

    /**
     * Returns the live list itself, so a caller that changes it alters the registry without
     * updating the map.
     */
    public List<DeviceVO> list() {
        return lists;
    }

    public Map<String, DeviceVO> map() {
        return maps;
    }

    /**
     * An index past the end gives null, but a negative index still reaches ArrayList.get and
     * throws.
     */
    public DeviceVO get(int i) {
        if (i >= lists.size()) {
            return null;
        } else {
            return lists.get(i);
        }
    }

    public DeviceVO getDeviceVOById(String id) {
        // Null and empty ids stop here, which also keeps a null key away from the TreeMap lookup
        // below.
        if (id == null || id.length() <= 0) {
            return null;
        }

        if (maps != null && maps.containsKey(id)) {
            return maps.get(id);
        }
        return null;
    }

    /**
     * An unknown did gives 2, the same value setAllOffLine writes; a known entry whose state
     * Tools.isEmpty treats as empty reads as 0.
     */
    public int getState(String id) {
        DeviceVO deviceVO = maps.get(id);
        if (deviceVO == null)
            return 2;
        return Tools.isEmpty(deviceVO.getIsOnline()) ? 0 : deviceVO.getIsOnline();
    }

    public void setAllOffLine() {
        if (lists.size() <= 0) {
            return;
        }
        // Each list item gets state 2 and is put again under its did, so the map points at the
        // same objects as the list.
        for (DeviceVO deviceVO : lists) {
            deviceVO.setIsOnline(2);
            maps.put(deviceVO.getDid(), deviceVO);
        }
    }

    public void setState(String id, int state) {
        if (maps == null) {
            return;
        }
        // Only the first list item with a matching did is changed, and the map entry for that did
        // is then pointed at it; if no item matches, neither structure changes.
        for (DeviceVO deviceVO : lists) {
            if (deviceVO.getDid().equals(id)) {
                deviceVO.setIsOnline(state);
                maps.put(id, deviceVO);
                break;
            }
        }
    }

    public void setValidPwd(String id, Integer validPwd) {
        if (maps == null) {
            return;
        }
        // Same first-match update as setState, here for the password value.
        for (DeviceVO deviceVO : lists) {
            if (deviceVO.getDid().equals(id)) {
                deviceVO.setValidPwd(validPwd);
                maps.put(id, deviceVO);
                break;
            }
        }
    }

    public void setPlayback(String id, boolean state) {
        if (maps == null) {
            return;
        }
        for (DeviceVO deviceVO : lists) {
            if (deviceVO.getDid().equals(id)) {
                deviceVO.setIsPlayback(state);
                maps.put(id, deviceVO);
                break;
            }
        }
    }

    public void setTooMany(String id, boolean state) {
        if (maps == null) {
            return;
        }
        for (DeviceVO deviceVO : lists) {
            if (deviceVO.getDid().equals(id)) {
                deviceVO.setTooMany(state);
                maps.put(id, deviceVO);
                break;
            }
        }
    }

    public void setOpenMask(String id, boolean state) {
        if (maps == null) {
            return;
        }
        for (DeviceVO deviceVO : lists) {
            if (deviceVO.getDid().equals(id)) {
                deviceVO.setIsOpenMask(state);
                maps.put(id, deviceVO);
                break;
            }
        }
    }

    public int size() {
        return lists.size();
    }

    /**
     * pos must be the index of deviceVO in the list, because the map entry is removed by did but
     * the list item by position; an out-of-range pos throws after the map entry is already gone.
     * Message 0 then goes to h.
     */
    public void delete(DeviceVO deviceVO, int pos, Handler h) {
        maps.remove(deviceVO.getDid());
        lists.remove(pos);
        h.sendEmptyMessage(0);
    }

    public void delete(DeviceVO deviceVO, int pos) {
        maps.remove(deviceVO.getDid());
        lists.remove(pos);
    }

    /**
     * Replaces both structures with lst; for duplicate dids the list keeps every copy while the
     * map keeps the last one.
     */
    public void addAll(List<DeviceVO> lst) {
        lists.clear();
        maps.clear();
        lists.addAll(lst);
        for (DeviceVO deviceVO : lst) {
            maps.put(deviceVO.getDid(), deviceVO);
        }
    }

    /**
     * d1 always becomes the map value for its did. If the list already holds that did, the
     * existing item keeps its place and takes d1's online state (0 when empty), password,
     * too-many, auth and id values, so list and map then hold different objects for that did;
     * otherwise d1 is appended.
     */
    public void put(DeviceVO d1) {
        if (d1 == null) {
            return;
        }
        String id = d1.getDid();
        maps.put(id, d1);
        if (lists.isEmpty()) {
            lists.add(d1);
            return;
        }
        boolean thisAppended = false;
        for (DeviceVO d2 : lists) {
            String id2 = d2.getDid();
            if (id.equals(id2)) {
                d2.setIsOnline(Tools.isEmpty(d1.getIsOnline()) ? 0 : d1.getIsOnline());
                d2.setValidPwd(d1.getValidPwd());
                d2.setTooMany(d1.getTooMany());
                d2.setAuth(d1.getAuth());
                d2.setId(d1.getId());
                thisAppended = true;
                break;
            }
        }
        if (!thisAppended)
            lists.add(d1);
    }

    public void clear() {
        lists.clear();
        maps.clear();
    }

    /**
     * Returns true when the list is empty or no device has state 0. It is false when at least
     * one device has state 0.
     */
    public boolean isAllLoaded() {
        if (lists.isEmpty()) {
            return true;
        }
        for (DeviceVO deviceVO : lists) {
            // Entries whose state Tools.isEmpty treats as empty are passed over, so only an
            // explicit 0 gives false.
            if (!Tools.isEmpty(deviceVO.getIsOnline()) && deviceVO.getIsOnline() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts deviceVO at index 0 by rebuilding the list with it first, e.g. [A, B] becomes [N, A,
     * B]; no check for an existing entry with the same did is made before the status thread
     * starts.
     */
    public void insert(DeviceVO deviceVO) {
        Log.e("flist", "insert");
        List<DeviceVO> insertlst = new ArrayList<DeviceVO>();
        insertlst.add(deviceVO);
        insertlst.addAll(lists);
        lists.clear();
        lists.addAll(insertlst);
        insertlst.clear();
        final String did = deviceVO.getDid();
        maps.put(did, deviceVO);
        new Thread(new Runnable() {
            public void run() {
                DevicesManage.getInstance().checkStatus(did);
            }
        }).start();
    }

    /**
     * Unlike addAll, the map is not cleared, so entries for dids absent from lst stay reachable by
     * did.
     */
    public void updateAll(List<DeviceVO> lst) {
        lists.clear();
        lists.addAll(lst);
        for (DeviceVO deviceVO : lst) {
            maps.put(deviceVO.getDid(), deviceVO);
        }
    }

    /**
     * Same as updateAll, and each item is also written through DBManager.updateDevice with the
     * given context.
     */
    public void updateDataAll(Context context, List<DeviceVO> lst) {
        lists.clear();
        lists.addAll(lst);
        for (DeviceVO deviceVO : lst) {
            maps.put(deviceVO.getDid(), deviceVO);
            DBManager.updateDevice(context, deviceVO);
        }
    }

    /**
     * Replaces the first list item with the same did at its position; if none matches, the list is
     * unchanged but the map still gains the entry.
     */
    public void updateData(DeviceVO deviceVO) {
        int pos = 0;
        for (DeviceVO dvc : lists) {
            if (dvc.getDid().equals(deviceVO.getDid())) {
                lists.set(pos, deviceVO);
                break;
            }
            pos++;
        }
        maps.put(deviceVO.getDid(), deviceVO);
    }

    /**
     * Same replacement as updateData, then a new thread requests the status of the did.
     */
    public void update(DeviceVO deviceVO) {
        int pos = 0;
        for (DeviceVO dvc : lists) {
            if (dvc.getDid().equals(deviceVO.getDid())) {
                lists.set(pos, deviceVO);
                break;
            }
            pos++;
        }
        final String did = deviceVO.getDid();
        maps.put(did, deviceVO);
        new Thread(new Runnable() {
            public void run() {
                DevicesManage.getInstance().checkStatus(did);
            }
        }).start();
    }

    /**
     * 获取devicevo
     **/
    public DeviceVO isDeviceVO(String did) {
        return maps.get(did);
    }

    /**
     * 是否为本地设备
     **/
    public boolean isLocalDevice(String did) {
        if (Tools.isEmpty(did)) {
            return false;
        }
        // Ids of 9 or 10 characters are looked up as given. Ids with dashes are tried as given and
        // with the dashes removed. For 17 characters without dashes, dashes are inserted before
        // characters 6 and 12, e.g. "ABCDEF123456GHIJK" becomes "ABCDEF-123456-GHIJK". Other
        // lengths give false.
        if (did.length() == 10 || did.length() == 9) {
            // A 10-character id is looked up only as given, even if it contains dashes, because
            // the length test comes first.
            return isDeviceVO(did) != null ? true : false;
        } else {
            if (did.contains("-")) {
                String did1 = did;
                String did2 = did.replace("-", "");
                boolean b1 = isDeviceVO(did1) != null ? true : false;
                boolean b2 = isDeviceVO(did2) != null ? true : false;
                return b1 || b2;
            } else if (did.length() == 17) {
                // xxxxxx-xxxxxx-xxxxx
                String did1 = did;
                StringBuffer did2 = new StringBuffer();
                did2.append(did.substring(0, 6));
                did2.append("-");
                did2.append(did.substring(6, 12));
                did2.append("-");
                did2.append(did.substring(12));
                boolean b1 = isDeviceVO(did1) != null ? true : false;
                boolean b2 = isDeviceVO(did2.toString()) != null ? true : false;
                return b1 || b2;
            }
        }
        return false;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the caller needs one, and the loop
     * runs later on that thread. It walks the live list, skips items whose data type is "wifikit",
     * and sleeps 10 ms before each status check, so 50 checked devices take at least 500 ms.
     */
    public synchronized void updateOnlineState() {
        if (FList.getInstance().size() <= 0) {
            return;
        }
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceVO deviceVO : FList.getInstance().list()) {
                    if (deviceVO.getDataType() != null && deviceVO.getDataType().equals("wifikit")) {
                        continue;
                    }
                    try {
                        Thread.sleep(10);
                        DevicesManage.getInstance().checkStatus(deviceVO.getDid());
                    } catch (Exception e) {
                        Log.e("Flist", e.toString(), e);
                    }
                }
            }
        });
    }

    /**
     * Reverses the list order only; the TreeMap order does not change.
     */
    public void reverse() {
        Collections.reverse(lists);
    }
}
