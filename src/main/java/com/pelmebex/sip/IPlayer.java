/*
 * Plays one audio file or a list of files, with loop and background options, supports pause,
 * resume and state queries, and tells registered handlers when playback finishes.
 */
package com.pelmebex.sip;

public interface IPlayer
        extends IReference {
    public void start(String file, boolean loop, boolean background) throws OperationError;

    public void start(String[] files, boolean loop, boolean background) throws OperationError;

    public void stop();

    public void pause();

    public void unPause();

    public boolean isStarted();

    public boolean isPaused();

    public interface IEventHandler {
        public void onPlayFinished(IPlayer player);
    }

    public void registerEventHandler(IEventHandler handler);

    public void unregisterEventHandler(IEventHandler handler);
}
