/*
 * Keeps one shared registry of DeviceVO objects in two forms: an ordered list and a TreeMap keyed
 * by did. Both live in static fields behind a single instance. Most mutators change both
 * collections so that lookups by position and by did agree. insert, update and updateOnlineState
 * also call DevicesManage.checkStatus, either on a new thread or through a Handler. The per-did
 * setters find the device in the list and write that object back into the map. There is no
 * locking, apart from updateOnlineState posting its task.
 */
package com.welteren.cay.global;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import common.data.android.app.base.StringUtils;

import com.welteren.cay.data.FileRecordHelper;
import com.welteren.cay.entity.DeviceVO;
import com.welteren.gcd10000.core.global.DevicesManage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FList {
    /**
     * The one shared instance; every method works on the static list and map, so all callers see
     * the same data.
     */
    private static FList manager = new FList();
    private static List<DeviceVO> lists = new ArrayList();
    /**
     * A TreeMap keyed by did, so iterating map() follows did order no matter what order the list
     * is in.
     */
    private static Map<String, DeviceVO> maps = new TreeMap();

    public static FList getInstance() {
        return manager;
    }

    /**
     * Replaces both collections with the given devices in their given order. If a did appears
     * twice, both entries stay in the list but the later one wins in the map.
     */
    public void addAll(List<DeviceVO> list) {
        lists.clear();
        maps.clear();
        lists.addAll(list);
        for (DeviceVO vo : list) {
            maps.put(vo.getDid(), vo);
        }
    }

    public void clear() {
        lists.clear();
        maps.clear();
    }

    /**
     * The caller must pass deviceVO's own list index, because the map removal is by did while the
     * list removal is by index. A mismatched position drops a different list entry. An
     * out-of-range position throws IndexOutOfBoundsException after the map entry is already gone.
     */
    public void delete(DeviceVO deviceVO, int position) {
        maps.remove(deviceVO.getDid());
        lists.remove(position);
    }

    public void delete(DeviceVO deviceVO, int position, final Handler handler) {
        maps.remove(deviceVO.getDid());
        lists.remove(position);
        // Sends what=0 only after both removals are done.
        handler.sendEmptyMessage(0);
    }

    public DeviceVO get(int position) {
        // A position at or past the end gives null instead of throwing; a negative position still
        // throws.
        if (position >= lists.size()) {
            return null;
        }
        return lists.get(position);
    }

    /**
     * Returns null for a null, empty or unknown did.
     */
    public DeviceVO getDeviceVOById(String did) {
        if (did == null || did.length() <= 0 || maps == null || !maps.containsKey(did)) {
            return null;
        }
        return maps.get(did);
    }

    /**
     * Returns 2 for an unknown did and 0 when StringUtils.isEmpty reports the stored state empty;
     * otherwise it returns the stored value.
     */
    public int getState(String did) {
        DeviceVO device = maps.get(did);
        if (device == null) {
            return 2;
        }
        if (StringUtils.isEmpty(device.getIsOnline())) {
            return 0;
        }
        return device.getIsOnline().intValue();
    }

    /**
     * Prepends rather than appends: with the list [A, B], inserting C gives [C, A, B]. The list is
     * refilled through a temporary copy, so the same list object stays in place for anyone holding
     * list().
     */
    public void insert(DeviceVO device) {
        Log.e("flist", "insert");
        List<DeviceVO> temp = new ArrayList();
        temp.add(device);
        temp.addAll(lists);
        lists.clear();
        lists.addAll(temp);
        temp.clear();
        final String did = device.getDid();
        maps.put(did, device);
        // checkStatus runs on a fresh thread, so insert returns before the check happens, and the
        // map already holds the device by then.
        new Thread(new Runnable() {
            public void run() {
                DevicesManage.getInstance().checkStatus(did);
            }
        }).start();
    }

    /**
     * True for an empty list, or when no device has state 0. Devices with no state are
     * skipped.
     */
    public boolean isAllLoaded() {
        if (lists.isEmpty()) {
            return true;
        }
        for (DeviceVO device : lists) {
            if (!StringUtils.isEmpty(device.getIsOnline()) && device.getIsOnline().intValue() == 0) {
                return false;
            }
        }
        return true;
    }

    public DeviceVO isDeviceVO(String did) {
        return maps.get(did);
    }

    public boolean isLocalDevice(String did) {
        if (StringUtils.isEmpty(did)) {
            return false;
        }
        // Nine- or ten-character ids are looked up only as given. Because the dash test comes
        // before the length-17 test, a dashed 17-character id takes the dash branch.
        if (did.length() == 10 || did.length() == 9) {
            if (isDeviceVO(did) != null) {
                return true;
            }
            return false;
        } else if (did.contains("-")) {
            // Try the id as given and without its dashes
            String temp = did.replace("-", "");
            boolean flag = false;
            boolean flag0 = false;
            if (isDeviceVO(did) != null) {
                flag = true;
            }
            if (isDeviceVO(temp) != null) {
                flag0 = true;
            }
            if (flag || flag0) {
                return true;
            }
            return false;
        } else if (did.length() != 17) {
            return false;
        } else {
            // Rebuild the dashed form of a 17-character id
            StringBuffer buff = new StringBuffer();
            // Dashes are inserted before index 6 and 12. All characters are kept, so the result is
            // 19 long.
            buff.append(did.substring(0, 6)).append("-").append(did.substring(6, 12)).append("-").append(did.substring(12));
            boolean flag1 = false;
            boolean flag2 = false;
            if (isDeviceVO(did) != null) {
                flag1 = true;
            }
            // Example: ABCDEF123456GHIJK is tried as given and as ABCDEF-123456-GHIJK; a hit on
            // either form counts.
            if (isDeviceVO(buff.toString()) != null) {
                flag2 = true;
            }
            if (flag1 || flag2) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the live backing list, not a copy; entries added through it are not indexed in the
     * map.
     */
    public List<DeviceVO> list() {
        return lists;
    }

    public Map<String, DeviceVO> map() {
        return maps;
    }

    /**
     * The map always receives the new object. If the list already holds this did, that list object
     * is kept and only its online state (0 when empty), validPwd, tooMany, auth and id are copied
     * into it, so the list and the map then hold different objects for that did.
     */
    public void put(DeviceVO device) {
        if (device == null) {
            return;
        }
        String did = device.getDid();
        maps.put(did, device);
        if (lists.isEmpty()) {
            lists.add(device);
            return;
        }
        boolean bool = false;
        for (DeviceVO item : lists) {
            if (did.equals(item.getDid())) {
                int i = 0;
                if (!StringUtils.isEmpty(device.getIsOnline())) {
                    i = device.getIsOnline().intValue();
                }
                item.setIsOnline(i);
                item.setValidPwd(device.getValidPwd());
                item.setTooMany(device.getTooMany());
                item.setAuth(device.getAuth());
                item.setId(device.getId());
                bool = true;
                break;
            }
        }
        if (!bool) {
            // With no match the device is appended at the end, unlike insert, which puts it first.
            lists.add(device);
        }
    }

    public void reverse() {
        // Only the list order changes; the TreeMap keeps its key order.
        Collections.reverse(lists);
    }

    public void setAllOffLine() {
        if (lists.size() > 0) {
            for (DeviceVO item : lists) {
                // Re-putting each item makes every map entry point at the list object, and adds
                // listed dids the map lacked.
                item.setIsOnline(2);
                maps.put(item.getDid(), item);
            }
        }
    }

    public void setOpenMask(String did, boolean openMask) {
        if (maps == null) {
            return;
        }
        // Only the first list item with this did changes; a did that is in the map but not in the
        // list is left untouched. The setters below follow the same pattern.
        for (DeviceVO item : lists) {
            if (item.getDid().equals(did)) {
                item.setIsOpenMask(openMask);
                maps.put(did, item);
                return;
            }
        }
    }

    public void setPlayback(String did, boolean isPlayback) {
        if (maps == null) {
            return;
        }
        for (DeviceVO item : lists) {
            if (item.getDid().equals(did)) {
                item.setIsPlayback(isPlayback);
                maps.put(did, item);
                return;
            }
        }
    }

    public void setState(String did, int isOnline) {
        if (maps == null) {
            return;
        }
        for (DeviceVO item : lists) {
            if (item.getDid().equals(did)) {
                item.setIsOnline(isOnline);
                maps.put(did, item);
                return;
            }
        }
    }

    public void setTooMany(String did, boolean isTooMany) {
        if (maps == null) {
            return;
        }
        for (DeviceVO item : lists) {
            if (item.getDid().equals(did)) {
                item.setTooMany(isTooMany);
                maps.put(did, item);
                return;
            }
        }
    }

    public void setValidPwd(String did, Integer pwdValid) {
        if (maps == null) {
            return;
        }
        for (DeviceVO item : lists) {
            if (item.getDid().equals(did)) {
                item.setValidPwd(pwdValid);
                maps.put(did, item);
                return;
            }
        }
    }

    public int size() {
        return lists.size();
    }

    /**
     * Replaces the first list entry with the same did. If there is none, the list is unchanged but
     * the map still gains the device. A status check then starts on a new thread, as in insert.
     */
    public void update(DeviceVO device) {
        int position = 0;
        for (DeviceVO item : lists) {
            if (item.getDid().equals(device.getDid())) {
                lists.set(position, device);
                break;
            }
            position++;
        }
        final String did = device.getDid();
        maps.put(did, device);
        new Thread(new Runnable() {
            public void run() {
                DevicesManage.getInstance().checkStatus(did);
            }
        }).start();
    }

    /**
     * Unlike addAll, this does not clear the map, so dids missing from the new list keep their old
     * map entries.
     */
    public void updateAll(List<DeviceVO> list) {
        lists.clear();
        lists.addAll(list);
        for (DeviceVO vo : list) {
            maps.put(vo.getDid(), vo);
        }
    }

    public void updateData(DeviceVO device) {
        int position = 0;
        for (DeviceVO item : lists) {
            if (item.getDid().equals(device.getDid())) {
                lists.set(position, device);
                break;
            }
            position++;
        }
        maps.put(device.getDid(), device);
    }

    public void updateDataAll(Context context, List<DeviceVO> list) {
        lists.clear();
        lists.addAll(list);
        for (DeviceVO vo : list) {
            maps.put(vo.getDid(), vo);
            // Each entry is also recorded through FileRecordHelper with the given context.
            FileRecordHelper.recordDevice(context, vo);
        }
    }

    public synchronized void updateOnlineState() {
        if (lists.size() <= 0) {
            return;
        }
        // new Handler() binds to the calling thread's Looper, which must exist; the loop runs
        // later on that thread, after the synchronized method has returned.
        new Handler().post(new Runnable() {
            public void run() {
                for (DeviceVO device : FList.lists) {
                    // Entries whose dataType is wifikit get no status check.
                    if (device.getDataType() != null && device.getDataType().equals("wifikit"))
                        continue;
                    try {
                        // Waits 10 ms before each check, so n devices take at least n times 10 ms.
                        // An exception is logged and the loop moves on to the next device.
                        Thread.sleep(10);
                        DevicesManage.getInstance().checkStatus(device.getDid());
                    } catch (Exception e) {
                        Log.e("Flist", e.toString(), e);
                    }
                }
            }
        });
    }
}
