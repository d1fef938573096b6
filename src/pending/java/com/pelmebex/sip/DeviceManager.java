/*
 * Wraps a native device manager: it lists devices and codecs by index and relays device-list
 * changes to Java listeners. The constructor installs one internal native callback, which posts
 * onDeviceListChanged to every registered listener through the Android Handler saved for it.
 * Registration, removal and the callback's loop all lock this object, so the map is not changed
 * mid-iteration.
 */
package com.pelmebex.sip;

import android.os.Handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceManager
        extends Reference
        implements IDeviceManager {


    /**
     * Each Handler is created on the registering thread, so that listener's callbacks run on that
     * thread's Looper.
     */
    private final Map<IPlugAndPlayHandler, Handler> mPlugAndPlayHandlers = new HashMap<IPlugAndPlayHandler, Handler>();

    private IPlugAndPlayEventHandler mPlugAndPlayEventHandler = new IPlugAndPlayEventHandler() {
        @Override
        public void onDeviceListChanged(long flags) {
            // Same lock as the synchronized register and unregister methods.
            synchronized (DeviceManager.this) {
            for (Map.Entry<IPlugAndPlayHandler, Handler> mapEntry : mPlugAndPlayHandlers.entrySet()) {
                final IPlugAndPlayHandler h = mapEntry.getKey();
                mapEntry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        h.onDeviceListChanged(DeviceManager.this);
                    }
                });
            }
            }
        }
    };

    protected DeviceManager(long pthis) {
        super(pthis);

        setPlugAndPlayHandler(mPlugAndPlayEventHandler);
    }

    /**
     * new Handler() uses the calling thread's Looper and throws if that thread has none.
     * Registering the same listener again replaces its Handler without clearing the old one's
     * pending posts.
     */
    public synchronized void registerPlugAndPlayHandler(IPlugAndPlayHandler handler) {
        mPlugAndPlayHandlers.put(handler, new Handler());
    }

    public synchronized void unregisterPlugAndPlayHandler(IPlugAndPlayHandler handler) {
        removeHandler(mPlugAndPlayHandlers, handler);
    }

    public List<IDevice> getDeviceList() {
        List<IDevice> list;

        // Indices that yield a zero handle are skipped: with a count of 3 and index 1 empty, the
        // list holds 2 devices.
        int count = getDeviceCount();
        list = new DisposableArrayList<IDevice>(count);

        for(int i = 0; i < count; i++) {
            IDevice device = getDevice(i);

            if(device != null)
                list.add(device);
        }

        return list;
    }

    public List<ICodec> getCodecList() {
        List<ICodec> list;

        int count = getCodecCount();
        list = new DisposableArrayList<ICodec>(count);

        for(int i = 0; i < count; i++) {
            ICodec codec = getCodec(i);

            if(codec != null)
                list.add(codec);
        }

        return list;
    }

    public void refresh() {
        MangoSIP.IDeviceManager_Refresh(getPthis(), this);
    }

    protected IDevice getDevice(int index) {
        long value = MangoSIP.IDeviceManager_GetDevice(getPthis(), this, index);
        if(value != 0){
            return new Device(value);
        }
        return null;
    }

    protected ICodec getCodec(int index) {
        long value = MangoSIP.IDeviceManager_GetCodec(getPthis(), this, index);
        if(value != 0){
            return new Codec(value);
        }
        return null;
    }

    protected int getDeviceCount() {
        return MangoSIP.IDeviceManager_GetDeviceCount(getPthis(), this);
    }

    protected int getCodecCount() {
        return MangoSIP.IDeviceManager_GetCodecCount(getPthis(), this);
    }

    protected void setPlugAndPlayHandler(IPlugAndPlayEventHandler handler) {
        MangoSIP.IDeviceManager_SetPlugAndPlayHandler(getPthis(), this, handler);
    }

    /**
     * Also cancels everything still queued on the removed Handler, so no late callback reaches an
     * unregistered listener; an unknown listener is ignored.
     */
    private void removeHandler(Map<?, Handler> handlersMap, Object handler) {
        Handler h = handlersMap.remove(handler);
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
    }

}
