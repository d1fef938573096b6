/*
 * Records to a file with a size value and an append option, with pause, resume and state queries.
 */
package com.pelmebex.sip;

public interface IRecorder
        extends IReference {
    public void start(String file, long size, boolean append) throws OperationError;

    public void stop();

    public void pause();

    public void unPause();

    public boolean isStarted();

    public boolean isPaused();
}
