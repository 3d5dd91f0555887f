// Stand-in for the camera P2P SDK: takes the ReceiveSettingListener through which answers reach the app.
package com.welteren.gcd10000.core.global;

import com.welteren.gcd10000.core.ReceiveSettingListener;

public class DevicesOperate {

    private static final DevicesOperate instance = new DevicesOperate();
    private ReceiveSettingListener callBack;

    public static DevicesOperate getInstance() {
        return instance;
    }

    public void setCallBack(ReceiveSettingListener listener) {
        this.callBack = listener;
    }
}
