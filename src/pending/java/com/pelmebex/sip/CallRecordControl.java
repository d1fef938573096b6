/*
 * Wraps a native call recorder: start and stop forward to MangoSIP and throw OperationError on any
 * nonzero result, while one RecordEventHandler installed in the constructor receives the native
 * start, stop and fail callbacks. Each callback turns its integer arguments into RecordExecutor
 * and RecordFailReason values and reposts the event to every registered listener on the Handler
 * created when that listener registered, so listeners run on their registering thread rather than
 * the native caller's.
 */
package com.pelmebex.sip;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class CallRecordControl extends Reference implements ICallRecordControl {
    /**
     * Concurrent map so the native callbacks can iterate while listeners are added or removed;
     * keyed by listener, so registering the same one twice keeps one entry with the newer Handler.
     */
    private final Map<IEventHandler, Handler> mHandlers = new ConcurrentHashMap<>();

    protected CallRecordControl(long pThis) {
        super(pThis);
        setEventHandler(new RecordEventHandler());
    }

    @Override
    public void start() throws OperationError {
        // Defaults to the reInfoPacket executor.
        start(RecordExecutor.reInfoPacket);
    }

    @Override
    public void start(final RecordExecutor executor) throws OperationError {
        // The executor crosses to native code as its ordinal, so the native side depends on the
        // enum order.
        int res = MangoSIP.ICallRecordControl_Start(getPthis(), this, executor.ordinal());
        if (res != 0)
            throw new OperationError(res);
    }

    @Override
    public void stop() throws OperationError {
        int res = MangoSIP.ICallRecordControl_Stop(getPthis(), this);
        if (res != 0)
            throw new OperationError(res);
    }

    @Override
    public void registerEventHandler(IEventHandler eventHandler) {
        // new Handler() binds to the calling thread's Looper, which fixes the thread this
        // listener's events run on.
        mHandlers.put(eventHandler, new Handler());
    }

    @Override
    public void unregisterEventHandler(IEventHandler eventHandler) {
        // Also drops events already posted but not yet delivered to this listener.
        Handler handler = mHandlers.remove(eventHandler);
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    private void setEventHandler(IRecordEventHandler handler) {
        MangoSIP.ICallRecordControl_SetEventHandler(getPthis(), this, handler);
    }

    private class RecordEventHandler implements IRecordEventHandler {
        @Override
        public void onRecordStart(long pControl, int executor0, final int infoPacket) {
            final RecordExecutor executor = getExecutor(executor0);
            // ConcurrentHashMap iteration is weakly consistent: a listener added during the loop
            // may or may not get this event.
            for (Map.Entry<IEventHandler, Handler> entry : mHandlers.entrySet()) {
                final IEventHandler h = entry.getKey();
                Handler handler = entry.getValue();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        h.onRecordStart(CallRecordControl.this, executor, infoPacket);
                    }
                });
            }
        }

        @Override
        public void onRecordStop(long pControl, int executor0) {
            final RecordExecutor executor = getExecutor(executor0);
            for (Map.Entry<IEventHandler, Handler> entry : mHandlers.entrySet()) {
                final IEventHandler h = entry.getKey();
                Handler handler = entry.getValue();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        h.onRecordStop(CallRecordControl.this, executor);
                    }
                });
            }
        }

        @Override
        public void onRecordFail(long pControl, int executor0, int reason0) {
            final RecordExecutor executor = getExecutor(executor0);
            final RecordFailReason reason = getReason(reason0);
            for (Map.Entry<IEventHandler, Handler> entry : mHandlers.entrySet()) {
                final IEventHandler h = entry.getKey();
                Handler handler = entry.getValue();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        h.onRecordFail(CallRecordControl.this, executor, reason);
                    }
                });
            }
        }

        private RecordExecutor getExecutor(int value) {
            // Unknown executor values, e.g. a negative number or one past reOther, map to
            // reUndefined.
            if (value >= RecordExecutor.reUndefined.ordinal() && value <= RecordExecutor.reOther.ordinal())
                return RecordExecutor.values()[value];
            return RecordExecutor.reUndefined;
        }

        private RecordFailReason getReason(int value) {
            // Out-of-range reasons become rfrUnknown.
            if (value >= RecordFailReason.rfrAlreadyStarted.ordinal() && value <= RecordFailReason.rfrUnknown.ordinal())
                return RecordFailReason.values()[value];
            return RecordFailReason.rfrUnknown;
        }
    }
}
