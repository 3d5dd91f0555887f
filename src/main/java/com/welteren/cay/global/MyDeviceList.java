/*
 * Holds DeviceVO objects in a static list and a HashMap keyed by did, reached through the most
 * recently constructed instance. Lookups by did return an empty string or the state value 2 for
 * unknown ids, and setters change the mapped object in place.
 */
package com.welteren.cay.global;

import common.data.android.app.base.StringUtils;

import com.welteren.cay.entity.DeviceVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyDeviceList {
    private static MyDeviceList manager;
    private static List<DeviceVO> lists = new ArrayList<>();
    private static HashMap<String, DeviceVO> maps = new HashMap<>();

    /**
     * Each construction empties the shared collections and becomes the instance that getInstance
     * returns. Before any construction, getInstance returns null.
     */
    public MyDeviceList() {
        if (lists != null) {
            lists.clear();
        }
        manager = this;
        maps.clear();
        if (lists != null) {
            for (DeviceVO contact : lists) {
                maps.put(contact.getDid(), contact);
            }
        }
    }

    public static MyDeviceList getInstance() {
        return manager;
    }

    public DeviceVO get(int position) {
        if (position >= lists.size()) {
            return null;
        }
        return lists.get(position);
    }

    /**
     * Returns an empty string for an unknown id, not null.
     */
    public String getAliases(String contactId) {
        DeviceVO contact = maps.get(contactId);
        if (contact == null) {
            return "";
        }
        return contact.getName();
    }

    public DeviceVO getContactByDId(String did) {
        return maps.get(did);
    }

    /**
     * Returns 2 for an unknown id and 0 when StringUtils.isEmpty reports the state empty;
     * otherwise it returns the stored value.
     */
    public int getOnlineSate(String contactId) {
        DeviceVO contact = maps.get(contactId);
        if (contact == null) {
            return 2;
        }
        if (StringUtils.isEmpty(contact.getIsOnline())) {
            return 0;
        }
        return contact.getIsOnline().intValue();
    }

    public String getUsername(String contactId) {
        DeviceVO contact = maps.get(contactId);
        if (contact == null) {
            return "";
        }
        return contact.getUsername();
    }

    /**
     * Returns the live list; entries added through it are not indexed in the map.
     */
    public List<DeviceVO> list() {
        return lists;
    }

    public HashMap<String, DeviceVO> map() {
        return maps;
    }

    /**
     * Changes the mapped object in place, so the list sees the change only where it holds that
     * same object. Unknown ids are ignored.
     */
    public void setOnlineSate(String contactId, int onlineSate) {
        DeviceVO contact = maps.get(contactId);
        if (contact != null) {
            contact.setIsOnline(onlineSate);
        }
    }

    public void setUsername(String contactId, String username) {
        DeviceVO contact = maps.get(contactId);
        if (contact != null) {
            contact.setUsername(username);
        }
    }
}
