// Stand-in for the camera P2P SDK: holder of the listener types that answer DevicesManage requests.
package com.welteren.gcd10000.core;

import com.welteren.gcd10000.core.entity.RecordListVO;

import java.util.List;

public interface DevRetCallback {

    /** Answer of DevicesManage.getRecordInfoByDay, called on the main thread. */
    interface GetRecordInfoByDayListener {
        void onSuccess(List<RecordListVO> list);

        void onFail();
    }
}
