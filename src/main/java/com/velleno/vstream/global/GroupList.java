/*
 * Keeps one shared registry of GroupDeviceVO entries, each identified by the combination of did,
 * channel and gid. The entries sit in a static list and a static HashMap keyed by did + "_" +
 * channel + "_" + gid. Mutators keep both structures in step, lookups take the three parts and
 * build the same key, and getListData filters the list by user and group. Status checks go to
 * DevicesManage.getInstance().checkStatus by did alone, without channel or group. A missing entry
 * reads as state 2.
 */
package com.velleno.vstream.global;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.db.DBManager;
import com.velleno.vstream.entity.GroupDeviceVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** * 群组设备信息 */
public class GroupList {
    private static GroupList manager = new GroupList();
    private static List<GroupDeviceVO> lists = new ArrayList<GroupDeviceVO>();
    /**
     * Key format did_channel_gid: did "AB12", channel "1" and gid "g7" give "AB12_1_g7"; string
     * concatenation turns a null part into "null".
     */
    private static HashMap<String, GroupDeviceVO> maps = new HashMap<String, GroupDeviceVO>();

    public static GroupList getInstance() {
        return manager;
    }

    /**
     * Returns the live list itself, so changes made through it bypass the map.
     */
    public List<GroupDeviceVO> list() {
        return lists;
    }

    public HashMap<String, GroupDeviceVO> map() {
        return maps;
    }

    public GroupDeviceVO get(int i) {
        if (i >= lists.size()) {
            return null;
        } else {
            return lists.get(i);
        }
    }

    /**
     * Returns a new list holding the entries whose userId and gid both equal the arguments, in
     * list order; with no match the result is an empty list, not null.
     */
    public List<GroupDeviceVO> getListData(String userId, String gid) {
        List<GroupDeviceVO> list = new ArrayList<>();
        lists.forEach(groupDeviceVO -> {
            if (groupDeviceVO.getUserId().equals(userId) &&
                    groupDeviceVO.getGid().equals(gid)) {
                list.add(groupDeviceVO);
            }
        });
        return list;
    }

    /**
     * The parameters come in the order gid, id, channel, but the key is built as id_channel_gid.
     */
    public GroupDeviceVO getDeviceVOById(String gid, String id, String channel) {
        return maps.get(id + "_" + channel + "_" + gid);
    }

    /**
     * An unknown key gives 2; a found entry whose state Tools.isEmpty treats as empty gives 0.
     */
    public int getState(String gid, String id, String channel) {
        GroupDeviceVO deviceVO = maps.get(id + "_" + channel + "_" + gid);
        if (deviceVO == null)
            return 2;
        return Tools.isEmpty(deviceVO.getIsOnline()) ? 0 : deviceVO.getIsOnline();
    }

    /**
     * Every entry gets 2, the value getState returns for a missing key, and is put again under its
     * own three-part key.
     */
    public void setAllOffLine() {
        if (lists.size() <= 0) {
            return;
        }
        for (GroupDeviceVO deviceVO : lists) {
            deviceVO.setIsOnline(2);
            maps.put(deviceVO.getDid() + "_" + deviceVO.getChannel() + "_" + deviceVO.getGid(), deviceVO);
        }
    }

    public void setState(String id, int state) {
        if (maps == null) {
            return;
        }
        for (GroupDeviceVO deviceVO : lists) {
            // Every channel and group entry of this did changes.
            if (deviceVO.getDid().equals(id)) {
                deviceVO.setIsOnline(state);
                maps.put(deviceVO.getDid() + "_" + deviceVO.getChannel() + "_" + deviceVO.getGid(), deviceVO);
            }
        }
    }

    public int size() {
        return lists.size();
    }

    /**
     * pos must index deviceVO in the list, since the map removes by key and the list by position;
     * an out-of-range pos throws after the map entry is gone. Message 0 then goes to h.
     */
    public void delete(GroupDeviceVO deviceVO, int pos, Handler h) {
        maps.remove(deviceVO.getDid() + "_" + deviceVO.getChannel() + "_" + deviceVO.getGid());
        lists.remove(pos);
        h.sendEmptyMessage(0);
    }

    /**
     * The list entry removed is the object the map held under the key, found by equals; if the key
     * is missing, remove receives null and no ordinary entry is removed.
     */
    public void delete(GroupDeviceVO deviceVO) {
        GroupDeviceVO groupDeviceVO = maps.remove(deviceVO.getDid() + "_" + deviceVO.getChannel() + "_" + deviceVO.getGid());
        lists.remove(groupDeviceVO);
    }

    /**
     * A match needs all three of did, channel and gid. On a match only the online state (0 when
     * empty) is copied into the existing list item while the map now holds d1; otherwise d1 is
     * appended.
     */
    public void put(GroupDeviceVO d1) {
        if (d1 == null) {
            return;
        }
        String id = d1.getDid();
        String channel = d1.getChannel();
        String groupId = d1.getGid();
        maps.put(id + "_" + channel + "_" + groupId, d1);
        if (lists.isEmpty()) {
            lists.add(d1);
            return;
        }
        boolean thisAppended = false;
        for (GroupDeviceVO d2 : lists) {
            String id2 = d2.getDid();
            String channel2 = d2.getChannel();
            String groupId2 = d2.getGid();
            if (id.equals(id2) && channel.equals(channel2) && groupId.equals(groupId2)) {
                d2.setIsOnline(Tools.isEmpty(d1.getIsOnline()) ? 0 : d1.getIsOnline());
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
     * An empty list gives true; any entry with an explicit state 0 gives false; entries whose
     * state Tools.isEmpty treats as empty do not count.
     */
    public boolean isAllLoaded() {
        if (lists.isEmpty()) {
            return true;
        }

        for (GroupDeviceVO deviceVO : lists) {
            if (!Tools.isEmpty(deviceVO.getIsOnline()) && deviceVO.getIsOnline() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the entry first, so [A, B] becomes [N, A, B], and keys it with channel and gid; the
     * status thread passes only the did.
     */
    public void insert(GroupDeviceVO groupDeviceVO) {
        Log.e("flist", "insert");
        List<GroupDeviceVO> insertList = new ArrayList<GroupDeviceVO>();
        insertList.add(groupDeviceVO);
        insertList.addAll(lists);
        lists.clear();
        lists.addAll(insertList);
        insertList.clear();
        final String did = groupDeviceVO.getDid();
        final String channel = groupDeviceVO.getChannel();
        final String gruopId = groupDeviceVO.getGid();
        maps.put(did + "_" + channel + "_" + gruopId, groupDeviceVO);
        new Thread(new Runnable() {
            public void run() {
                DevicesManage.getInstance().checkStatus(did);
            }
        }).start();
    }

    /**
     * The map is rebuilt from lst, so it holds the same entries as the list.
     */
    public void updateAll(List<GroupDeviceVO> lst) {
        lists.clear();
        lists.addAll(lst);
        maps.clear();
        for (GroupDeviceVO groupDeviceVO : lst) {
            maps.put(groupDeviceVO.getDid() + "_" + groupDeviceVO.getChannel() + "_" + groupDeviceVO.getGid(), groupDeviceVO);
        }
    }

    /**
     * 更新数据库数据
     **/
    public void updateDataAll(Context context, List<GroupDeviceVO> lst) {
        lists.clear();
        lists.addAll(lst);
        maps.clear();
        for (GroupDeviceVO groupDeviceVO : lst) {
            // Each item goes into the rebuilt map and is written to the database.
            maps.put(groupDeviceVO.getDid() + "_" + groupDeviceVO.getChannel() + "_" + groupDeviceVO.getGid(), groupDeviceVO);
            DBManager.updateGroupDevice(context, groupDeviceVO);
        }
    }

    /**
     * If no list entry matches all three parts, the list stays unchanged but the map still gains
     * the entry.
     */
    public void updateData(GroupDeviceVO groupDeviceVO) {
        int pos = 0;
        for (GroupDeviceVO dvc : lists) {
            // The list is matched by did, channel and gid, like the map key.
            if (dvc.getDid().equals(groupDeviceVO.getDid()) && dvc.getChannel().equals(groupDeviceVO.getChannel()) && dvc.getGid().equals(groupDeviceVO.getGid())) {
                lists.set(pos, groupDeviceVO);
                break;
            }
            pos++;
        }
        maps.put(groupDeviceVO.getDid() + "_" + groupDeviceVO.getChannel() + "_" + groupDeviceVO.getGid(), groupDeviceVO);
    }

    /**
     * Same replacement as updateData, then a new thread requests the status of the did.
     */
    public void update(GroupDeviceVO deviceVO) {
        int pos = 0;
        for (GroupDeviceVO dvc : lists) {
            if (dvc.getDid().equals(deviceVO.getDid()) && dvc.getChannel().equals(deviceVO.getChannel()) && dvc.getGid().equals(deviceVO.getGid())) {
                lists.set(pos, deviceVO);
                break;
            }
            pos++;
        }
        final String did = deviceVO.getDid();
        final String channel = deviceVO.getChannel();
        final String gruopId = deviceVO.getGid();
        maps.put(did + "_" + channel + "_" + gruopId, deviceVO);
        new Thread(new Runnable() {
            public void run() {
                DevicesManage.getInstance().checkStatus(did);
            }
        }).start();
    }

    /**
     * 获取设备信息
     **/
    public GroupDeviceVO isDeviceVO(String groupId, String did, String channel) {
        return maps.get(did + "_" + channel + "_" + groupId);
    }

    /**
     * 是否为本地设备
     **/
    public boolean isLocalDevice(String groupId, String did, String channel) {
        if (Tools.isEmpty(did)) {
            return false;
        }
        if (did.length() == 10 || did.length() == 9) {
            return isDeviceVO(groupId, did, channel) != null ? true : false;
        } else {
            if (did.contains("-")) {
                String did1 = did;
                String did2 = did.replace("-", "");
                boolean b1 = isDeviceVO(groupId, did1, channel) != null ? true : false;
                boolean b2 = isDeviceVO(groupId, did2, channel) != null ? true : false;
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
                boolean b1 = isDeviceVO(groupId, did1, channel) != null ? true : false;
                boolean b2 = isDeviceVO(groupId, did2.toString(), channel) != null ? true : false;
                return b1 || b2;
            }
        }
        return false;
    }

    /**
     * A Handler on the calling thread's Looper runs the loop later, sleeping 10 ms before each
     * check, and no data type is skipped. A did held under three channels therefore gets three
     * checks.
     */
    public synchronized void updateOnlineState() {
        if (GroupList.getInstance().size() <= 0) {
            return;
        }
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupDeviceVO deviceVO : GroupList.getInstance().list()) {
                    try {
                        Thread.sleep(10);
                        DevicesManage.getInstance().checkStatus(deviceVO.getDid());
                    } catch (Exception e) {
                        Log.e("Grouplist", e.toString(), e);
                    }
                }
            }
        });
    }
}
