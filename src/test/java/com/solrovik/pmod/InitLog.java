/*
 * Collects every device's init callbacks in one list that tolerates concurrent writes, so tests
 * can poll its size from another thread and then compare exact sequences of success, finish and
 * fail.
 */
package com.solrovik.pmod;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records init callbacks as "success:NAME", "finish:NAME" and "fail:NAME". */
public class InitLog implements DevicesInitListener {
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void initSuccess(IDevices devices) {
        events.add("success:" + devices.getDevicesName());
    }

    @Override
    public void initFinish(IDevices devices) {
        events.add("finish:" + devices.getDevicesName());
    }

    @Override
    public void initFail(IDevices devices) {
        events.add("fail:" + devices.getDevicesName());
    }
}
