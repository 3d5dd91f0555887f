/*
 * Keeps a shared registry of GroupDeviceVO entries in an ordered list and in a HashMap. The map
 * key is built from did, channel and gid, so one did can appear several times. Every mutator and
 * lookup rebuilds that key string the same way. insert, update and updateOnlineState also call
 * DevicesManage.checkStatus by did. setState updates every entry with the did, while updateAll and
 * updateDataAll rebuild the map from scratch. getListData filters the list by user and gid into a
 * new list.
 */
package com.welteren.cay.global;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import common.data.android.app.base.StringUtils;

import com.welteren.cay.data.FileRecordHelper;
import com.welteren.cay.entity.GroupDeviceVO;
import com.welteren.gcd10000.core.global.DevicesManage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

public class GroupList {
    private static GroupList manager = new GroupList();
    /**
     * Kept in insertion order; the same did may appear once for each channel and gid pair.
     */
    private static List<GroupDeviceVO> lists = new ArrayList();
    // Keyed by did + "_" + channel + "_" + gid
    private static HashMap<String, GroupDeviceVO> maps = new HashMap();

    public static GroupList getInstance() {
        return manager;
    }

    public void clear() {
        lists.clear();
        maps.clear();
    }

    public void delete(GroupDeviceVO groupDeviceVO) {
        // Removes by composite key and then removes the returned object from the list. If the key
        // is absent, lists.remove(null) runs, which changes the list only if it holds a null
        // element.
        GroupDeviceVO temp = maps.remove(groupDeviceVO.getDid() + "_" + groupDeviceVO.getChannel() + "_" + groupDeviceVO.getGid());
        lists.remove(temp);
    }

    public void delete(GroupDeviceVO groupDeviceVO, int position, final Handler handler) {
        maps.remove(groupDeviceVO.getDid() + "_" + groupDeviceVO.getChannel() + "_" + groupDeviceVO.getGid());
        // The position must be this entry's own list index; an out-of-range index throws after the
        // map entry is already removed.
        lists.remove(position);
        handler.sendEmptyMessage(0);
    }

    public GroupDeviceVO get(int position) {
        // A position at or past the end gives null; a negative one still throws.
        if (position >= lists.size()) {
            return null;
        }
        return lists.get(position);
    }

    public GroupDeviceVO getDeviceVOById(String gid, String did, String channel) {
        // Example: did X1, channel 0 and gid g give the key X1_0_g. A null part becomes the text
        // null inside the key.
        return maps.get(did + "_" + channel + "_" + gid);
    }

    @SuppressLint({"NewApi"})
    public List<GroupDeviceVO> getListData(final String userId, final String gid) {
        // Builds a fresh list on each call, in list order, so changing it leaves the registry
        // alone. Iterable.forEach needs Android API level 24 or later at runtime.
        final List<GroupDeviceVO> datas = new ArrayList();
        lists.forEach(new Consumer<GroupDeviceVO>() {
            public void accept(GroupDeviceVO vo) {
                if (vo.getUserId().equals(userId) && vo.getGid().equals(gid)) {
                    datas.add(vo);
                }
            }
        });
        return datas;
    }

    public int getState(String gid, String did, String channel) {
        // Returns 2 for an unknown key and 0 when StringUtils.isEmpty reports the stored state
        // empty; otherwise it returns the stored value.
        GroupDeviceVO temp = maps.get(did + "_" + channel + "_" + gid);
        if (temp == null) {
            return 2;
        }
        if (StringUtils.isEmpty(temp.getIsOnline())) {
            return 0;
        }
        return temp.getIsOnline().intValue();
    }

    public void insert(GroupDeviceVO groupDeviceVO) {
        Log.e("flist", "insert");
        List<GroupDeviceVO> temp = new ArrayList();
        // Prepends: with the list [A, B], inserting C gives [C, A, B], while the same list object
        // stays in place.
        temp.add(groupDeviceVO);
        temp.addAll(lists);
        lists.clear();
        lists.addAll(temp);
        temp.clear();
        final String did = groupDeviceVO.getDid();
        String channel = groupDeviceVO.getChannel();
        String gid = groupDeviceVO.getGid();
        maps.put(did + "_" + channel + "_" + gid, groupDeviceVO);
        // The status check is by did only, on a new thread, so channel and gid play no part in it.
        new Thread(new Runnable() {
            public void run() {
                DevicesManage.getInstance().checkStatus(did);
            }
        }).start();
    }

    /**
     * True when empty, or when no item has state 0.
     */
    public boolean isAllLoaded() {
        if (lists.isEmpty()) {
            return true;
        }
        for (GroupDeviceVO item : lists) {
            if (!StringUtils.isEmpty(item.getIsOnline()) && item.getIsOnline().intValue() == 0) {
                return false;
            }
        }
        return true;
    }

    public GroupDeviceVO isDeviceVO(String gid, String did, String channel) {
        return maps.get(did + "_" + channel + "_" + gid);
    }

    public boolean isLocalDevice(String gid, String did, String channel) {
        if (StringUtils.isEmpty(did)) {
            return false;
        }
        // Nine- or ten-character ids are looked up only as given, always with the same gid and
        // channel.
        if (did.length() == 10 || did.length() == 9) {
            if (isDeviceVO(gid, did, channel) != null) {
                return true;
            }
            return false;
        } else if (did.contains("-")) {
            // Try the id as given and without its dashes
            String temp = did.replace("-", "");
            boolean flag = false;
            boolean flag0 = false;
            if (isDeviceVO(gid, did, channel) != null) {
                flag = true;
            }
            if (isDeviceVO(gid, temp, channel) != null) {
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
            // Dashes go in after indexes 5 and 11, keeping all 17 characters.
            buff.append(did.substring(0, 6)).append("-").append(did.substring(6, 12)).append("-").append(did.substring(12));
            boolean flag1 = false;
            boolean flag2 = false;
            if (isDeviceVO(gid, did, channel) != null) {
                flag1 = true;
            }
            // Example: ABCDEF123456GHIJK is also tried as ABCDEF-123456-GHIJK under the same gid
            // and channel.
            if (isDeviceVO(gid, buff.toString(), channel) != null) {
                flag2 = true;
            }
            if (flag1 || flag2) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the live list; entries added through it are not indexed in the map.
     */
    public List<GroupDeviceVO> list() {
        return lists;
    }

    public HashMap<String, GroupDeviceVO> map() {
        return maps;
    }

    /**
     * The map always gets the new object. A matching list entry keeps its own object, and only its
     * online state (0 when empty) is copied, so the list and the map can then differ for that key.
     */
    public void put(GroupDeviceVO groupDeviceVO) {
        if (groupDeviceVO == null) {
            return;
        }
        String did = groupDeviceVO.getDid();
        String channel = groupDeviceVO.getChannel();
        String gid = groupDeviceVO.getGid();
        maps.put(did + "_" + channel + "_" + gid, groupDeviceVO);
        if (lists.isEmpty()) {
            lists.add(groupDeviceVO);
            return;
        }
        boolean bool = false;
        for (GroupDeviceVO item : lists) {
            if (did.equals(item.getDid()) && channel.equals(item.getChannel()) && gid.equals(item.getGid())) {
                int i = 0;
                if (!StringUtils.isEmpty(groupDeviceVO.getIsOnline())) {
                    i = groupDeviceVO.getIsOnline().intValue();
                }
                item.setIsOnline(i);
                bool = true;
                break;
            }
        }
        if (!bool) {
            lists.add(groupDeviceVO);
        }
    }

    public void setAllOffLine() {
        if (lists.size() > 0) {
            for (GroupDeviceVO item : lists) {
                // Re-putting each item points every map key at its list object.
                item.setIsOnline(2);
                maps.put(item.getDid() + "_" + item.getChannel() + "_" + item.getGid(), item);
            }
        }
    }

    /**
     * There is no early return, so every entry with this did is updated, across all its channels
     * and gids.
     */
    public void setState(String did, int isOnline) {
        if (maps == null) {
            return;
        }
        for (GroupDeviceVO item : lists) {
            if (item.getDid().equals(did)) {
                item.setIsOnline(isOnline);
                maps.put(item.getDid() + "_" + item.getChannel() + "_" + item.getGid(), item);
            }
        }
    }

    public int size() {
        return lists.size();
    }

    /**
     * List entries are matched by did, channel and gid, like the map key.
     */
    public void update(GroupDeviceVO groupDeviceVO) {
        int position = 0;
        for (GroupDeviceVO item : lists) {
            if (item.getDid().equals(groupDeviceVO.getDid()) && groupDeviceVO.getChannel().equals(item.getChannel()) && groupDeviceVO.getGid().equals(item.getGid())) {
                lists.set(position, groupDeviceVO);
                break;
            }
            position++;
        }
        final String did = groupDeviceVO.getDid();
        String channel = groupDeviceVO.getChannel();
        String gid = groupDeviceVO.getGid();
        maps.put(did + "_" + channel + "_" + gid, groupDeviceVO);
        // As in insert, the check runs on a new thread, keyed by did alone.
        new Thread(new Runnable() {
            public void run() {
                DevicesManage.getInstance().checkStatus(did);
            }
        }).start();
    }

    /**
     * The map is rebuilt from the list.
     */
    public void updateAll(List<GroupDeviceVO> list) {
        lists.clear();
        lists.addAll(list);
        maps.clear();
        for (GroupDeviceVO vo : list) {
            maps.put(vo.getDid() + "_" + vo.getChannel() + "_" + vo.getGid(), vo);
        }
    }

    /**
     * Replaces the matching entry like update, but starts no status check.
     */
    public void updateData(GroupDeviceVO groupDeviceVO) {
        int position = 0;
        for (GroupDeviceVO item : lists) {
            if (item.getDid().equals(groupDeviceVO.getDid()) && groupDeviceVO.getChannel().equals(item.getChannel()) && groupDeviceVO.getGid().equals(item.getGid())) {
                lists.set(position, groupDeviceVO);
                break;
            }
            position++;
        }
        maps.put(groupDeviceVO.getDid() + "_" + groupDeviceVO.getChannel() + "_" + groupDeviceVO.getGid(), groupDeviceVO);
    }

    /**
     * The map is rebuilt from the list, and each entry is recorded through FileRecordHelper.
     */
    public void updateDataAll(Context context, List<GroupDeviceVO> list) {
        lists.clear();
        lists.addAll(list);
        maps.clear();
        for (GroupDeviceVO vo : list) {
            maps.put(vo.getDid() + "_" + vo.getChannel() + "_" + vo.getGid(), vo);
            FileRecordHelper.recordGroupDevice(context, vo);
        }
    }

    public synchronized void updateOnlineState() {
        if (lists.size() <= 0) {
            return;
        }
        // Runs on the calling thread's Looper, which new Handler() requires. Unlike FList, there
        // is no wifikit skip, and a did listed under several groups is checked once per entry.
        new Handler().post(new Runnable() {
            public void run() {
                for (GroupDeviceVO device : GroupList.lists) {
                    try {
                        // Waits 10 ms before each check; an exception is logged and the loop goes
                        // on.
                        Thread.sleep(10);
                        DevicesManage.getInstance().checkStatus(device.getDid());
                    } catch (Exception e) {
                        Log.e("Grouplist", e.toString(), e);
                    }
                }
            }
        });
    }
}
