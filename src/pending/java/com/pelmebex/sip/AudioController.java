/*
 * Manages a call's audio side: it requests and abandons Android audio focus for ringing or
 * connected calls, saves and restores the AudioManager mode along with the route chosen through an
 * IAudioRouteManager, and plays progress tones through a pluggable IToneGenerator. Tone decisions
 * are posted to one Handler. There, playCallStateTone counts the calls by state and picks one
 * call, and playTone either chooses a tone for it or returns false, which makes the worker run
 * stopToneTask. The AudioManager is fetched lazily, and currentFocus and stateIsSaved make
 * repeated focus requests and repeated saves or restores no-ops. reset restores state, drops focus
 * and the tone generator, and clears the cached services.
 */
package com.pelmebex.sip;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.List;

public class AudioController {
    /**
     * Which focus request the controller currently holds; NONE means neither the ringing nor the
     * call request is held.
     */
    enum FocusState {NONE, RING, CALL}

    private Context mContext;
    /**
     * Built with the no-argument Handler constructor, so posted tasks run on the Looper of the
     * thread that constructs the controller, one after another.
     */
    private final Handler workHandler = new Handler(); //one worker for playing tones

    private IAudioRouteManager mAudioRouteManager;
    private AudioManager audioManager;
    /**
     * MODE_INVALID means no mode is saved; saveState records the mode only while this holds
     * MODE_INVALID, and restoreState and reset set it back.
     */
    private int mSavedAudioManagerMode = AudioManager.MODE_INVALID;
    private IToneGenerator mToneGenerator = null;
    /**
     * Both requests are built only on API 26 and later; below that they stay null and the
     * listener-based AudioManager calls are used instead.
     */
    private AudioFocusRequest ringFocusRequest = null;
    private AudioFocusRequest callFocusRequest = null;
    /**
     * Focus changes reported by the system are ignored; on pre-O devices this listener object is
     * what abandonAudioFocus is given to identify the request.
     */
    private AudioManager.OnAudioFocusChangeListener ringFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int i) {

        }
    };
    private AudioManager.OnAudioFocusChangeListener callFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int i) {

        }
    };
    /**
     * Changed only by requestFocusRinging, requestFocusConnected and releaseFocus.
     */
    private FocusState currentFocus = FocusState.NONE;
    /**
     * Keeps saveState and restoreState paired: a second saveState before a restore is ignored, as
     * is a restore with nothing saved.
     */
    private Boolean stateIsSaved = false;

    /**
     * Stops the current tone and hands off the pending end callback; runs on workHandler after
     * stopTone, or directly from setToneGenerator and the playCallStateTone worker.
     */
    private Runnable stopToneTask = new Runnable() {
        @Override
        public void run() {
            try {
                log(6, "#stopTone");
                // Removes any still-queued copy of this task, so a delayed stop from stopTone does
                // not fire again after a stop has already run.
                workHandler.removeCallbacks(stopToneTask);
                if (mToneGenerator != null)
                    mToneGenerator.stop();
            } catch (Throwable ignore) {
            }
            // The end callback is posted 2000 ms after the stop and then cleared, so it runs at
            // most once per setOnEndTone; nothing else in this class posts it.
            if (onEndTone != null) {
                workHandler.postDelayed(onEndTone, 2000);
                synchronized (workHandler) {
                    onEndTone = null;
                }
            }
        }
    };
    private Runnable onEndTone = null;//when stop tone ends, run onEndTone

    /**
     * On API 26+ the two focus requests are built once here and reused by every request and
     * abandon call.
     */
    AudioController(Context context, IAudioRouteManager audioRouteManager) {
        mContext = context;
        mAudioRouteManager = audioRouteManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ringFocusRequest = ringingFocusRequest();
            callFocusRequest = callFocusRequest();
        }
    }

    /**
     * Replacing a generator first stops any tone and deletes the old one; passing null only
     * detaches it, which reset relies on.
     */
    public void setToneGenerator(IToneGenerator toneGenerator) {
        if (mToneGenerator != null) {
            stopToneTask.run();
            mToneGenerator.delete();
            mToneGenerator = null;
        }
        mToneGenerator = toneGenerator;
        log(3, toneGenerator != null ? "new tone generator" : "no tone generator");
    }

    /**
     * Fetches AudioManager once and caches it; every caller returns early when this is false, and
     * reset clears the cache so the next call fetches it again.
     */
    private boolean initAudioManager() {
        if (audioManager == null)
            audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null;
    }

    private void log(int code, String text) {
        CallManager.log(code, "mangosip.AudioController", text);
    }

    /**
     * Unrecognized values fall back to their decimal text, e.g. 99 is logged as "99".
     */
    private String focusGainName(int focusGain) {
        String result = "" + focusGain;
        switch (focusGain) {
            case AudioManager.AUDIOFOCUS_NONE:
                result = "AUDIOFOCUS_NONE";
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                result = "AUDIOFOCUS_GAIN";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                result = "AUDIOFOCUS_GAIN_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                result = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                result = "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                result = "AUDIOFOCUS_LOSS";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                result = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                result = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
        }
        return result;
    }

    /**
     * Same fallback as focusGainName: a mode without a case is logged as its number.
     */
    private String modeName(int mode) {
        String result = "" + mode;
        switch (mode) {
            case AudioManager.MODE_INVALID:
                result = "MODE_INVALID";
                break;
            case AudioManager.MODE_CURRENT:
                result = "MODE_CURRENT";
                break;
            case AudioManager.MODE_NORMAL:
                result = "MODE_NORMAL";
                break;
            case AudioManager.MODE_RINGTONE:
                result = "MODE_RINGTONE";
                break;
            case AudioManager.MODE_IN_CALL:
                result = "MODE_IN_CALL";
                break;
            case AudioManager.MODE_IN_COMMUNICATION:
                result = "MODE_IN_COMMUNICATION";
                break;
        }
        return result;
    }

    /**
     * Transient focus with ringtone attributes; accepts delayed gain and pauses instead of
     * ducking.
     */
    private AudioFocusRequest ringingFocusRequest() {
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(playbackAttributes)
                .setOnAudioFocusChangeListener(ringFocusChangeListener)
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .build();
    }

    /**
     * Transient exclusive focus with voice-communication attributes; accepts delayed gain and
     * keeps playing when ducked.
     */
    private AudioFocusRequest callFocusRequest() {
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .build();
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(playbackAttributes)
                .setOnAudioFocusChangeListener(callFocusChangeListener)
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(false)
                .build();
    }

    /**
     * Does nothing unless no focus is held, so a ringing request during a connected call keeps the
     * call focus. The result is only logged; currentFocus becomes RING even if focus was denied or
     * delayed.
     */
    public void requestFocusRinging() {
        if (currentFocus != FocusState.NONE)
            return;
        if (!initAudioManager())
            return;
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            result = audioManager.requestAudioFocus(ringFocusRequest);
        else
            result = audioManager.requestAudioFocus(
                    ringFocusChangeListener,
                    AudioManager.STREAM_RING,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        log(5, "#requestFocusRinging result=" + result);
        setSpeakerOn(true);
        releaseFocus(FocusState.CALL);
        currentFocus = FocusState.RING;
    }

    /**
     * Allowed from NONE or RING; the speaker is switched off and then releaseFocus(RING) abandons
     * only the ring request, leaving the new call request held.
     */
    public void requestFocusConnected() {
        if (currentFocus == FocusState.CALL)
            return;
        if (!initAudioManager())
            return;
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            result = audioManager.requestAudioFocus(callFocusRequest);
        else {
            // Before API 19 the plain AUDIOFOCUS_GAIN hint is used; KitKat and later ask for
            // transient exclusive focus, like the O+ request.
            int focusHint = AudioManager.AUDIOFOCUS_GAIN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                focusHint = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
            result = audioManager.requestAudioFocus(
                    callFocusChangeListener,
                    AudioManager.STREAM_VOICE_CALL,
                    focusHint);
        }
        log(5, "#requestFocusConnected result=" + result);
        setSpeakerOn(false);
        releaseFocus(FocusState.RING);
        currentFocus = FocusState.CALL;
    }

    /**
     * Clears currentFocus before touching AudioManager, so the state reads NONE even if the
     * service is missing or abandoning throws. Passing CALL abandons only the call request, RING
     * only the ring request and NONE both.
     */
    public void releaseFocus(FocusState excepts) {
        if (currentFocus == FocusState.NONE)
            return;
        currentFocus = FocusState.NONE;
        if (!initAudioManager())
            return;
        int result = 0;
        // Any failure is logged; the logged result comes from the last abandon call made, or 0 if
        // none ran.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (excepts != FocusState.CALL)
                    result = audioManager.abandonAudioFocusRequest(ringFocusRequest);
                if (excepts != FocusState.RING)
                    result = audioManager.abandonAudioFocusRequest(callFocusRequest);
            } else {
                if (excepts != FocusState.CALL)
                    result = audioManager.abandonAudioFocus(ringFocusChangeListener);
                if (excepts != FocusState.RING)
                    result = audioManager.abandonAudioFocus(callFocusChangeListener);
            }
        } catch (Throwable e) {
            log(1, "#releaseFocus abandonAudioFocus " + e.toString());
        }
        log(5, "#releaseFocus result=" + result);
    }

    /**
     * MODE_INVALID is treated as no request, so restoreState passing an unsaved mode has no
     * effect; setMode is skipped when the mode already matches.
     */
    public void changeAudioManagerMode(int mode) {
        if (mode == AudioManager.MODE_INVALID)
            return;
        if (!initAudioManager())
            return;
        int originMode = audioManager.getMode();
        log(3, "#changeAudioManagerMode " + modeName(originMode) + " -> " + modeName(mode));
        if (originMode != mode)
            audioManager.setMode(mode);
    }

    /**
     * Records the current mode for restoreState and activates the Bluetooth route when
     * isBluetoothSCO is true, else the speaker route; the mode itself is not changed here.
     */
    public void saveState(boolean isBluetoothSCO) {
        if (stateIsSaved || !initAudioManager())
            return;
        stateIsSaved = true;
        log(3, "#saveState(" + isBluetoothSCO + ")");
        int originMode = audioManager.getMode();
        if (mSavedAudioManagerMode == AudioManager.MODE_INVALID)
            mSavedAudioManagerMode = originMode;
        if (mAudioRouteManager != null) {
            mAudioRouteManager.activate(isBluetoothSCO ? IAudioRouteManager.Route.BLUETOOTH : IAudioRouteManager.Route.SPEAKER);
        }
    }

    /**
     * Puts the saved mode back (skipped when none was recorded), forgets it, then deactivates the
     * route manager.
     */
    public void restoreState() {
        if (stateIsSaved == false || !initAudioManager())
            return;
        stateIsSaved = false;
        log(3, "#restoreState start");
        changeAudioManagerMode(mSavedAudioManagerMode);
        mSavedAudioManagerMode = AudioManager.MODE_INVALID;
        if (mAudioRouteManager != null)
            mAudioRouteManager.deactivate();
        log(3, "#restoreState end");
    }

    public void setSpeakerOn(boolean on) {
        log(3, "#setSpeakerOn " + on);
        if (mAudioRouteManager != null)
            mAudioRouteManager.setSpeakerOn(on);
    }

    /**
     * Schedules stopToneTask on workHandler after delayMillis; when the task runs it removes any
     * other queued copies.
     */
    public void stopTone(long delayMillis) {
        workHandler.postDelayed(stopToneTask, delayMillis);
    }

    /**
     * Un-posts the previous callback in case stopToneTask already queued it, so only the newest
     * end callback can run.
     */
    public void setOnEndTone(Runnable runnable) {
        if (onEndTone != null)
            workHandler.removeCallbacks(onEndTone);
        synchronized (workHandler) {
            onEndTone = runnable;
        }
    }

    //有些失败结果无法由code反映，所以传入呼叫以便处理
    private IToneGenerator.Tones getDisconnectToneForCall(Call call) {
        if (call.isDropped()) //通道损坏断开
            return IToneGenerator.Tones.Dropped;
        // A dropped call always gets Dropped. Otherwise 301, 302, 404, 406 and 408 map to
        // FailedUK, any code from 500 to 599 to BusyOverloadUK (e.g. 503), and everything else,
        // e.g. 486 or 0, to BusyUK.
        int code = call.getStatusCode();
        switch (code) {
            case 301:
            case 302:
            case 404:
            case 406:
            case 408:
                return IToneGenerator.Tones.FailedUK; //失败
            default:
                if (code >= 500 && code < 600)
                    return IToneGenerator.Tones.BusyOverloadUK; //暂时繁忙
        }
        return IToneGenerator.Tones.BusyUK; //外线占线
    }

    /**
     * Generator failures are logged and swallowed, so playTone still returns its normal result;
     * callers check mToneGenerator for null first.
     */
    private void doPlayTone(IToneGenerator.Tones t) throws OperationError {
        try {
            mToneGenerator.playTone(t);
        } catch (Exception e) {
            log(1, "#doPlayTone failed - " + e.getMessage());
        }
    }

    /**
     * Chooses the tone for one call's state and returns whether the current tone should keep
     * playing; false makes playCallStateTone run stopToneTask. Returns false when no generator is
     * set or an OperationError escapes.
     */
    private boolean playTone(Call call, int inCount, int holdCount, boolean screenBlocked) {
        if (mToneGenerator == null)
            return false;
        try {
            ICall.State state = call.getState();
            switch (state) {
                case PROCEEDING: //试呼中
                    log(6, "#playTone " + state);
                    doPlayTone(IToneGenerator.Tones.Proceeding);
                    break;
                case ALERTING: //振铃中
                    if (!call.isAudioRxActive()) {
                        //out ring
                        log(6, "#playTone " + state + ", no audio rx");
                        doPlayTone(IToneGenerator.Tones.RingbackUK);
                    } else {
                        log(6, "#playTone " + state + ", audio rx");
                        return false; // be 180, but talking (early media)
                    }
                    break;
                case RINGING: //来电振铃，App上层播放铃音
                    log(6, "#playTone " + state);
                    return true;
                case CONNECTED: //已建立
                case HOLD:
                case ONHOLD:
                case REPLACED:
                case TRANSFERRED:
                case TRANSFERRING:
                case REDIRECTION:
                    // Incoming calls win over held ones: with inCount 1 and holdCount 2 the
                    // Incoming tone plays.
                    if (inCount > 0) {//无其他来电时，才可能播放通话声音
                        log(6, "#playTone " + state + ", ringins");
                        doPlayTone(IToneGenerator.Tones.Incoming);
                        return true;
                    } else if (holdCount > 0) {
                        if (!call.isVideoConf()) {//视频会议服务器会Hold
                            log(6, "#playTone " + state + ", holds: " + holdCount);
                            doPlayTone(IToneGenerator.Tones.Hold);
                        }
                        return true;
                    } else {
                        log(6, "#playTone " + state + ", nones");
                        return false;
                    }
                case DISCONNECTED: //已断开
                    log(6, "#playTone " + state + ", disconnected");
                    // No tone for video conferences or for calls that were never answered and are
                    // not outbound, e.g. a missed incoming call; the false result stops whatever
                    // tone was playing.
                    if (call.isVideoConf() || (!call.isAnswered() && call.getDirection() != ICall.Direction.OUTBOUND))
                        return false;

                    doPlayTone(getDisconnectToneForCall(call));
                    // The disconnect tone is cut off after 3.5 s, and any onEndTone callback
                    // follows 2 s after that.
                    stopTone(3500);
                    if (screenBlocked)
                        shortVibrate();
                    return true;
                case OFFERED: //转接等信令结果
                case TRYING:
                    return true;
                default:
                    return false;
            }
            return true;
        } catch (OperationError e) {
            log(1, "#playTone failed - " + e.getMessage());
        }
        return false;
    }

    /**
     * Any throwable is only logged. On API 26+ the pulse is 100 ms at amplitude 60 of 255; older
     * devices vibrate for 50 ms.
     */
    private void shortVibrate() {
        try {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator())
                return;
            log(5, "#shortVibrate");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(100, 60));
            } else {
                vibrator.vibrate(50);
            }
        } catch (Throwable e) {
            log(1, e.getMessage());
        }
    }

    /**
     * The work runs later on workHandler, so the list and the call objects are read when it runs,
     * not when it is posted.
     */
    public void playCallStateTone(Call changedCall, List<Call> calls, boolean screenBlocked) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                log(5, "#playCallStateTone synchronized");

                // PROCEEDING and ALERTING count as outgoing, RINGING as incoming and HOLD as held;
                // other states are not counted.
                int outCount = 0, inCount = 0, holdCount = 0;
                Call activeCall = null;
                for (Call c : calls) {
                    // The first active call in list order is kept.
                    if (c.isActive() && activeCall == null)
                        activeCall = c;
                    ICall.State state = c.getState();
                    switch (state) {
                        case PROCEEDING: // as Ringing, and early media
                        case ALERTING:
                            outCount++;
                            break;
                        case RINGING:
                            inCount++;
                            break;
                        case HOLD:
                            holdCount++;
                            break;
                    }
                }
                String info = "#playCallStateTone - " + outCount + " ins, "
                        + inCount + " outs, " + holdCount + " holds";
                if (activeCall != null)
                    info += ", has active call";
                else
                    info += ", no active calls";
                log(6, info);

                boolean stop = true;
                // Fallback order: first active call, then changedCall, then the first ALERTING or
                // PROCEEDING call. Example: no active call, changedCall null, calls [CONNECTED,
                // ALERTING] gives outCount 1, so the ALERTING call gets RingbackUK unless it
                // already receives audio.
                if (activeCall == null && changedCall != null)
                    activeCall = changedCall;
                if (activeCall != null) {
                    stop = playTone(activeCall, inCount, holdCount, screenBlocked) == false;
                } else if (outCount > 0) {//从状态变化中找到可以播放铃音的呼叫
                    for (Call c : calls) {
                        ICall.State state = c.getState();
                        if (state == ICall.State.ALERTING || state == ICall.State.PROCEEDING) {
                            activeCall = c;
                            break;
                        }
                    }
                    if (activeCall != null)
                        stop = playTone(activeCall, inCount, holdCount, screenBlocked) == false;
                }
                // stop stays true when no call was chosen or playTone returned false; the task
                // runs inline on this worker thread.
                if (stop)
                    stopToneTask.run();
            }
        });
    }

    /**
     * restoreState and releaseFocus still need audioManager and the saved mode, so the cached
     * fields are cleared only afterwards. With mAudioRouteManager null, later speaker and route
     * calls are skipped.
     */
    public void reset() {
        log(3, "#reset");
        restoreState();
        releaseFocus(FocusState.NONE);

        setToneGenerator(null);
        onEndTone = null;
        mSavedAudioManagerMode = AudioManager.MODE_INVALID;
        mAudioRouteManager = null;
        audioManager = null;
    }

}
