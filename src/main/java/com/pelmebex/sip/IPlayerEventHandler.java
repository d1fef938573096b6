/*
 * Playback-finished callback taking a raw player handle and returning a boolean.
 */
package com.pelmebex.sip;

interface IPlayerEventHandler {
    public boolean onPlayFinished(long pPlayer);
}
