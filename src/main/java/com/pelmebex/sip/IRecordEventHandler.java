/*
 * Recording callbacks keyed by a raw record handle, with executor, flags and reason passed as
 * plain ints.
 */
package com.pelmebex.sip;

interface IRecordEventHandler {
    public void onRecordStart(long pRecord, int executor, int flags);
    public void onRecordStop(long pRecord, int executor);
    public void onRecordFail(long pRecord, int executor, int reason);
}
