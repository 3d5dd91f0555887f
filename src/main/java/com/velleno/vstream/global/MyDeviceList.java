/*
 * Holds DeviceVO entries in a static map keyed by did; the getters and setters for name, online
 * state and username read or change the entry in place. The constructor sets the shared instance,
 * so getInstance returns null until one is built.
 */
package com.velleno.vstream.global;

import com.lingdian.common.tools.util.Tools;
import com.velleno.vstream.entity.DeviceVO;

import java.util.HashMap;
import java.util.List;

/** * 设备信息 */
public class MyDeviceList {
    private static MyDeviceList manager;
    private static List<DeviceVO> lists;
    private static HashMap<String, DeviceVO> maps = new HashMap<String, DeviceVO>();

    /**
     * Each new instance becomes the shared one and resets the static data; because lists is
     * cleared first, the rebuild loop finds nothing and maps ends empty.
     */
    public MyDeviceList() {
        if (lists != null)
            lists.clear();
        manager = this;
        maps.clear();
        if (lists != null) {
            for (DeviceVO deviceVO : lists) {
                maps.put(deviceVO.getDid(), deviceVO);
            }
        }
    }

    public static MyDeviceList getInstance() {
        return manager;
    }

    public List<DeviceVO> list() {
        return lists;
    }

    public HashMap<String, DeviceVO> map() {
        return maps;
    }

    /**
     * Null when lists is null or i is past its end.
     */
    public DeviceVO get(int i) {
        if (lists == null || i >= lists.size()) {
            return null;
        } else {
            return lists.get(i);
        }
    }

    public DeviceVO getContactByDId(String did) {
        return maps.get(did);
    }

    public String getAliases(String id) {
        DeviceVO deviceVO = maps.get(id);
        if (deviceVO == null)
            return "";
        return deviceVO.getName();
    }

    /**
     * An unknown did gives 2; an entry whose state Tools.isEmpty treats as empty gives 0.
     */
    public int getOnlineSate(String id) {
        DeviceVO deviceVO = maps.get(id);
        if (deviceVO == null)
            return 2;
        return Tools.isEmpty(deviceVO.getIsOnline()) ? 0 : deviceVO.getIsOnline();
    }

    /**
     * An unknown did is ignored.
     */
    public void setOnlineSate(String id, int state) {
        DeviceVO deviceVO = maps.get(id);
        if (deviceVO != null) {
            deviceVO.setIsOnline(state);
        }
    }

    public String getUsername(String id) {
        DeviceVO deviceVO = maps.get(id);
        if (deviceVO == null)
            return "";
        return deviceVO.getUsername();
    }

    public void setUsername(String id, String username) {
        DeviceVO deviceVO = maps.get(id);
        if (deviceVO != null) {
            deviceVO.setUsername(username);
        }
    }
}
