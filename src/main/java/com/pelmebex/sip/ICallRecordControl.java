/*
 * Controls recording of a call: start, optionally forcing an executor, and stop, each of which may
 * throw OperationError. Registered handlers hear of start, stop and failure, with the executor
 * involved and, on failure, a reason.
 */
package com.pelmebex.sip;

public interface ICallRecordControl
        extends IReference {
    /**
     * The values are single bits (1 and 2), so one flags value can carry both and each is tested
     * with a bitwise AND.
     */
    public static final int RF_FILE_STORAGE = 1;
    public static final int RF_EMAIL = 2;

    public enum RecordStatus {
        rsUnknown,
        rsStarted,
        rsStopped,
        rsFailed
    }

    public enum RecordFailReason {
        rfrAlreadyStarted,
        rfrNoService,
        rfrProtocol,
        rfrUnknown
    }

    public enum RecordExecutor {
        reUndefined,
        reInfoPacket,
        reOrder,
        reOther
    }

    public void start() throws OperationError;

    public void start(RecordExecutor executionForced) throws OperationError;

    public void stop() throws OperationError;

    public void registerEventHandler(IEventHandler handler);

    public void unregisterEventHandler(IEventHandler handler);

    public interface IEventHandler {
        public void onRecordStart(ICallRecordControl control, RecordExecutor executor, int flags);

        public void onRecordStop(ICallRecordControl control, RecordExecutor executor);

        public void onRecordFail(ICallRecordControl control, RecordExecutor executor
                , RecordFailReason reason);
    }
}
