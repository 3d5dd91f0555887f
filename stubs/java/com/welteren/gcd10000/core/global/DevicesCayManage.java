// Stand-in for the camera P2P SDK's start-up object: makes the folder for pictures and recordings.
package com.welteren.gcd10000.core.global;

import java.io.File;

public class DevicesCayManage {

    private static final DevicesCayManage instance = new DevicesCayManage();

    public static DevicesCayManage getInstance() {
        return instance;
    }

    public void initAll() {
        new File(ConstantsCore.SCREENSHOT_DIR).mkdirs();
    }
}
