/*
 * Chooses and plays the call-progress tone for the current set of calls, and stops it again, all
 * on one Handler thread. playCallStateTone queues a pass that counts the calls by state, picks the
 * call that decides the tone and asks playTone about it. playTone returns true when that tone
 * should keep sounding; otherwise the shared stopToneTask silences the generator. The stop task
 * also passes the callback set by setOnEndTone to a post 2 s later. setToneGenerator and reset
 * swap or drop the generator, and they stop the old one first.
 */
package com.pelmebex.sip.impl

import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator

import com.pelmebex.sip.ICall
import com.pelmebex.sip.ICall.State
import com.pelmebex.sip.IToneGenerator
import com.pelmebex.sip.IToneGenerator.Tones.*
import com.pelmebex.sip.OperationError

/** @hide */
internal class TonePlayer(private val context: Context) {

  private val TAG = this::class.nameTag
  /**
   * Handler() binds to the looper of the thread that constructs the player, so every queued tone
   * pass and delayed stop runs there in order.
   */
  private val workHandler = Handler()

  /**
   * The task first removes its own pending posts, so several stopTone calls collapse into one
   * stop. The end-tone callback is cleared before it is posted, so it fires at most once until
   * setOnEndTone sets another. It is kept in postedEndTone so that it can still be cancelled.
   */
  private val stopToneTask: Runnable = object : Runnable {
    override fun run(): Unit {
      try {
        Log.v(TAG, "#stopTone")
        workHandler.removeCallbacks(this)
        toneGenerator?.stop()

      } catch (_: Throwable) {}
      onEndTone?.also {
        onEndTone = null
        postedEndTone = it
        workHandler.postDelayed(it, 2000L) }
    }
  }

  fun stopTone(delay: Long) {
    workHandler.postDelayed(stopToneTask, delay)
  }

  @Volatile
  private var onEndTone: Runnable? = null

  @Volatile
  private var postedEndTone: Runnable? = null

  /**
   * Cancels any pending end-tone post, whether old or already handed on, before storing the new
   * callback.
   */
  fun setOnEndTone(event: Runnable?) {
    onEndTone?.let {
      workHandler.removeCallbacks(it)
    }
    postedEndTone?.let {
      workHandler.removeCallbacks(it)
    }
    postedEndTone = null
    onEndTone = event
  }

  /**
   * Example: a dropped call gives Dropped whatever its code. Code 404 gives FailedUK, 503 gives
   * BusyOverloadUK, and 486 falls through to BusyUK.
   */
  private fun getDisconnectToneForCall(call: Call): IToneGenerator.Tones {
    if (call.isDropped) {
      return Dropped
    }
    val connectionStatus = call.statusCode
    if (301 == connectionStatus || 302 == connectionStatus || 404 == connectionStatus ||
        406 == connectionStatus || 408 == connectionStatus) {
      return FailedUK
    }
    if (500 <= connectionStatus && connectionStatus < 600) {
      return BusyOverloadUK
    }
    return BusyUK
  }

  private fun doPlayTone(tone: IToneGenerator.Tones) {
    try { toneGenerator?.playTone(tone)
    }catch (e: Exception) {
      Log.e(TAG, "#doPlayTone failed - ${e.message}")
    }
  }

  /**
   * Returns true when the chosen state owns the tone, so the caller leaves it sounding. False,
   * which is also returned on OperationError or when there is no generator, makes the caller stop
   * it. RINGING, TRYING and OFFERED keep whatever is playing without starting anything.
   */
  private fun playTone(call: Call, ringingOutCount: Int, holdCount: Int, isScreenBlocked: Boolean): Boolean {
    if (toneGenerator == null) return false
    try {
      val callState = call.state
      when (callState) {
        State.PROCEEDING -> {
          Log.v(TAG, "#playTone $callState")
          doPlayTone(Proceeding)
          return true
        }
        State.ALERTING -> {
          if (call.isAudioRxActive) {
            Log.v(TAG, "#playTone $callState, audio rx")
            return false

          } else {
            Log.v(TAG, "#playTone $callState, no audio rx")
            // ring for the caller
            doPlayTone(RingbackUK)
            return true
          }
        }
        State.RINGING -> {
          Log.v(TAG, "#playTone $callState")
          return true
        }
        State.REPLACED, State.TRANSFERRING, State.TRANSFERRED,
        State.HOLD, State.ONHOLD, State.CONNECTED, State.REDIRECTION -> {
          if (ringingOutCount > 0) {
            Log.v(TAG, "#playTone $callState, ringins")
            doPlayTone(Incoming)
            return true
          } else if (holdCount > 0) {
            if (!call.isVideoConf) {
              Log.v(TAG, "#playTone $callState, holds: $holdCount")
              doPlayTone(Hold)
            }
            return true
          } else Log.v(TAG, "#playTone $callState, nones")
          return false
        }
        State.DISCONNECTED -> {
          Log.v(TAG, "#playTone $callState, disconnected")
          // Only answered or outbound calls get a disconnect tone, and video conferences never do;
          // the delayed stop task cuts it off 3500 ms later.
          if (!call.isVideoConf && (call.isAnswered ||
              call.direction == ICall.Direction.OUTBOUND)) {
            doPlayTone(getDisconnectToneForCall(call))
            stopTone(3500)
            if (isScreenBlocked) shortVibrate()
            return true
          }
          return false
        }
        State.TRYING, State.OFFERED -> return true
        else -> {}
      }
    } catch (e: OperationError) {
      Log.e(TAG, "#playTone failed - ${e.message}")
    }
    return false
  }

  private fun shortVibrate() { try { val v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
      if (v != null && v.hasVibrator()) {
        Log.d(TAG, "#shortVibrate")
        if (SDK_INT >= VERSION_CODES.O) { v.vibrate(VibrationEffect
            .createOneShot(100, 60))
        } else v.vibrate(50) } } catch (t: Throwable) { Log.e(TAG, t.message) } }

  /**
   * The calls list is read when the queued pass runs, not at call time. Example: one active
   * CONNECTED call plus one RINGING call counts one outbound ring, so playTone plays Incoming for
   * the active call.
   */
  fun playCallStateTone(changedCall: Call?, calls: List<Call>, isScreenBlocked: Boolean) {
    workHandler.post {
      Log.d(TAG, "#playCallStateTone synchronized")
      var activeCall: Call? = null
      var inboundRingsCount = 0
      var outboundRingsCount = 0
      var holdCount = 0
      for (call in calls) {
        if (call.isActive && activeCall == null) {
          activeCall = call
        }
        when (call.state) {
          State.ALERTING, State.PROCEEDING -> ++inboundRingsCount
          State.RINGING -> ++outboundRingsCount
          State.HOLD -> ++holdCount
          else -> {}
        }
      }
      Log.v(TAG, "#playCallStateTone - $inboundRingsCount ins, $outboundRingsCount outs, " +
          "$holdCount holds" + (activeCall?.run { ", has active call" } ?: run { ", no active calls" }))

      // The first active call wins. Without one, the changed call decides; without either, the
      // first ALERTING or PROCEEDING call does.
      val call = activeCall ?: changedCall
      if (call != null) {
        if (playTone(call, outboundRingsCount, holdCount, isScreenBlocked))
          return@post
      } else if (inboundRingsCount > 0) {
        calls.find { it.state == State.ALERTING || it.state == State.PROCEEDING }?.also {
          if (playTone(it, outboundRingsCount, holdCount, isScreenBlocked)) return@post
        }
      }
      stopToneTask.run()
      return@post
    }
  }

  private var toneGenerator: IToneGenerator? = null

  /**
   * The old generator is stopped through the field before the field is replaced; after the swap,
   * stopToneTask would no longer reach it.
   */
  fun setToneGenerator(toneGenerator: IToneGenerator?) {
    this.toneGenerator?.also {
      stopToneTask.run()
      it.delete()
    }
    this.toneGenerator = toneGenerator
    Log.i(TAG, if (toneGenerator != null) "new tone generator" else "no tone generator")
  }

  /**
   * setToneGenerator(null) runs the stop task, which posts the end-tone callback.
   * setOnEndTone(null) right after cancels that post, so a reset fires no end-tone callback.
   */
  fun reset() {
    Log.i(TAG, "#reset")
    setToneGenerator(null)
    setOnEndTone(null)
  }
}
