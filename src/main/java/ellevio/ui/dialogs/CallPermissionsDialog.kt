/*
 * Gathers the permissions a call needs before one is placed or answered. The companion functions
 * store the call target, video flag and chat in shared static fields. They check the grants and
 * launch this activity when mandatory permissions are missing, or once when only optional ones
 * are. Each instance copies those fields when it is built and sorts the missing permissions into
 * lists. It then runs a chain of system prompts and rationale dialogs, re-entering the chain on
 * every permission result. When the chain ends, it places the call if every mandatory permission
 * is granted, and otherwise ends all stored calls.
 */
package ellevio.ui.dialogs

import android.Manifest.permission as perms
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.pelmebex.talker.CallService
import com.pelmebex.talker.R

import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.Chat
import ellevio.singletons.Log
import ellevio.utils.TAG
import ellevio.utils.createThemedYesNo
import ellevio.utils.getNameTag
import ellevio.utils.hasPermission

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

//
// Requests call permissions: mandatory (microphone, camera for video calls)
// and optional (bluetooth)
//
class CallPermissionsDialog : AppCompatActivity() {
  /**
   * These copies are taken when the instance is constructed, so a later canMakeCall that
   * overwrites the companion fields does not change what this instance will call.
   */
  private val callToSnapshot = pendingCallTo
  /**
   * The getter is read here with the current pendingIsVideo, giving camera plus microphone for
   * video or microphone only.
   */
  private val mandatoryPermissionsSnapshot = mandatoryPermissions
  private val isVideoSnapshot = pendingIsVideo
  private val chatToCallSnapshot = pendingChatToCall
  private val optionalPermissionsSnapshot = optionalPermissions
  private val activeCalls: ActiveCallStorage = Injekt.get()
  /**
   * Set in onStop and cleared in onStart. While true, the chain steps make no request and
   * finishRequestChain finishes without placing or ending calls.
   */
  private var isStopped = false
  private var rationaleDialog: AlertDialog? = null
  /**
   * Filled in onCreate before the chain starts. The first list goes to the rationale dialog and
   * the second goes straight to the system prompt. Each step clears its list after use, so every
   * list is asked at most once per instance.
   */
  private lateinit var mandatorySplit: Pair<MutableList<String>, MutableList<String>>
  private lateinit var optionalSplit: Pair<MutableList<String>, MutableList<String>>

  companion object {
    // This is the only request code handled in onRequestPermissionsResult, and it is used for
    // microphone, camera and bluetooth requests alike.
    private const val MICROPHONE_PERMISSION_REQUEST = 1
    private var pendingCallTo: String? = null
    private val AUDIO_PERMISSIONS = arrayOf<String>(perms.RECORD_AUDIO)
    private val VIDEO_PERMISSIONS = arrayOf<String>(perms.CAMERA, perms.RECORD_AUDIO)
    private val BT_PERMISSIONS = arrayOf<String>(perms.BLUETOOTH_CONNECT)
    private val permissionRationaleResId = mapOf(
      perms.RECORD_AUDIO to R.string.cant_call_without_mic,
      perms.CAMERA to R.string.cant_call_without_camera,
      perms.BLUETOOTH_CONNECT to R.string.cant_call_without_bt,
    )

    // Holds the instances that are between onCreate and onDestroy.
    private var activeDialogs = mutableSetOf<CallPermissionsDialog>()
    private var pendingIsVideo: Boolean = false
    private var pendingChatToCall: Chat? = null
    private val mandatoryPermissions: Array<out String>
      get() = if (pendingIsVideo) VIDEO_PERMISSIONS else AUDIO_PERMISSIONS
    // The bluetooth connect permission exists only from Android 12 (S). On older versions this is
    // empty, so hasAllPermissions treats it as granted.
    private val optionalPermissions: Array<out String> =
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) emptyArray<String>() else BT_PERMISSIONS

    // The fold starts at true, so an empty array yields true. Because of short-circuit &&,
    // hasPermission is not called again after the first false.
    private fun hasAllPermissions(permissions: Array<out String>, context: Context) =
      permissions.fold(true) { acc, p -> acc && hasPermission(context, p) }

    private var showIfOnlyOptional = true // the dialog is shown only once when only optional permissions are missing
    // Returns whether the mandatory permissions are granted, ignoring optional ones. Example:
    // microphone granted and bluetooth denied on S. The first call launches the dialog and returns
    // true, and later calls return true without launching. The flag is shared process-wide and is
    // cleared on any launch.
    private fun check(context: Context, justCheck: Boolean): Boolean {
      val allGranted = hasAllPermissions(mandatoryPermissions, context)
      val optionalAllGranted = hasAllPermissions(optionalPermissions, context)
      if (allGranted && optionalAllGranted) {
        return true
      }
      if (!justCheck && (!allGranted || showIfOnlyOptional)) {
        showIfOnlyOptional = false
        Log.p("PERMS", "#permission – showing dialog, callTo: $pendingCallTo, active: $activeDialogs")

        try {
          // NEW_TASK is needed because the context may not be an activity. SINGLE_TOP routes a
          // relaunch to an instance on top through onNewIntent, and that instance keeps its old
          // snapshots.
          context.startActivity(Intent(context, CallPermissionsDialog::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        } catch (e: Throwable) {
          Log.e(this::class.getNameTag(), e)
        }
      }
      return allGranted
    }

    fun canMakeCall(context: Context, callTo: String): Boolean {
      // Resets the video flag and chat so state left over from an earlier video request is not
      // used.
      pendingIsVideo = false
      pendingChatToCall = null
      pendingCallTo = callTo
      // justCheck is false, so a plain call launches the dialog when permissions are missing.
      return check(context, false)
    }

    fun canMakeVideoCall(context: Context, callTo: String, chat: Chat?): Boolean {
      pendingIsVideo = true
      pendingChatToCall = chat
      pendingCallTo = callTo
      return check(context, false)
    }

    fun canAnswerCall(context: Context, videoCall: Boolean, justCheck: Boolean = false): Boolean {
      pendingIsVideo = videoCall
      pendingChatToCall = null
      // With no target, the finished chain places no call, and the activity stays open only while
      // some stored call has not ended.
      pendingCallTo = null
      return check(context, justCheck)
    }

    fun dismissForCall(callId: String) {
      Log.d("PERMS", "#permission – dismissed for callId: $callId, activeDialogs: $activeDialogs")
      // Each instance compares the id with its own snapshot in dismiss.
      activeDialogs.forEach { it.dismiss(callId) }
    }

    fun getHasActivePrompt(): Boolean {
      return activeDialogs.isNotEmpty()
    }

  }

  private fun isPermissionRationale(permission: String): Boolean {
    return true
  }

  private fun splitRequestByRationale(rr: Array<out String>): Pair<MutableList<String>, MutableList<String>> {
    val rv = Pair(mutableListOf<String>(), mutableListOf<String>())
    rr.forEach { r ->
      if (!hasPermission(this, r)) {
        val type = if (mandatoryPermissionsSnapshot.contains(r))
          "mandatory" else "optional"

        if (isPermissionRationale(r)) {
          Log.i(TAG, "#permission $r $type, not granted, rationale")
          rv.first.add(r)
        } else {
          Log.i(TAG, "#permission $r $type, not granted, no rationale")
          rv.second.add(r)
        }
      }
    }
    return rv
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    Log.d(TAG, "#permission – dialog onCreate")
    super.onCreate(savedInstanceState)
    // Registered first so dismissForCall and getHasActivePrompt see this instance until onDestroy
    // removes it.
    activeDialogs.add(this)
    mandatorySplit = splitRequestByRationale(mandatoryPermissionsSnapshot)
    optionalSplit = splitRequestByRationale(optionalPermissionsSnapshot)
    startRequestChain()
  }

  override fun onDestroy() {
    Log.d(TAG, "#permission – dialog onDestroy")
    // Dismisses an open AlertDialog so its window is not leaked when the activity goes away.
    closeRationale()
    super.onDestroy()
    activeDialogs.remove(this)
  }

  override fun onNewIntent(intent: Intent) {
    Log.d(TAG, "#permission – dialog onNewIntent")
    super.onNewIntent(intent)
    startRequestChain()
  }

  override fun onStart() {
    Log.d(TAG, "#permission – dialog onStart")
    super.onStart()
    isStopped = false

  }

  override fun onStop() {
    Log.d(TAG, "#permission – dialog onStop")
    super.onStop()
    isStopped = true
  }

  private fun startRequestChain() {
    // && binds tighter than ||. The activity finishes when stopped, or when there is no unended
    // call and no outgoing target.
    if (isStopped || !hasActiveCalls && callToSnapshot == null) {
      finish()
      return
    }
    Log.p(TAG, "#permission – request permissions, hasActiveCalls: $hasActiveCalls, callTo: $callToSnapshot")
    // request order:
    // 0. mandatory w/o rationale
    // 1. mandatory w/ rationale
    // 2. optional w/o rationale
    // 3. optional w/ rationale

    val requests = arrayOf(
      {
        requestNoRationale(mandatorySplit.second)
      },
      {
        requestWithRationale(mandatorySplit.first)
      },
      {
        requestNoRationale(optionalSplit.second)
      },
      {
        requestWithRationale(optionalSplit.first)
      },
    )
    // Runs the steps in order until one makes a request or shows a rationale, then waits for the
    // result or a button press. If every step returns false, the last one triggers
    // finishRequestChain. Re-entry skips the lists already drained.
    for (rr in requests) {
      if (rr())
        break
      if (rr == requests.last())
        finishRequestChain()
    }
  }

  //
  // true if a request was made
  //
  private fun requestNoRationale(permissions: MutableList<String>): Boolean {
    if (isStopped)
      return false
    if (permissions.isEmpty())
      return false
    closeRationale()
    // The result arrives in onRequestPermissionsResult, which calls startRequestChain again.
    ActivityCompat.requestPermissions(this, permissions.toTypedArray(), MICROPHONE_PERMISSION_REQUEST)
    permissions.clear()
    return true
  }

  //
  // true if the rationale was shown
  //
  private fun requestWithRationale(permissions: MutableList<String>): Boolean {
    if (isStopped)
      return false
    if (permissions.isEmpty())
      return false

    closeRationale()

      // A permission without a mapped message contributes an empty string to the list.
      val list = permissions.map { r ->
        permissionRationaleResId[r]?.let { getString(it) } ?: ""
      }
      val msg = getString(R.string.cant_call_without_permissions, list.toString())
      Log.p(TAG, "#permission – show rationale $list, hasActiveCalls: $hasActiveCalls, callTo: $callToSnapshot")
      rationaleDialog = AlertDialog.Builder(this).getLogged()
        .setMessage(msg)
        .setCancelable(false)
        .setNegativeButton(android.R.string.cancel) { _, _ -> finishRequestChain() }
        .setPositiveButton(R.string.navigation_settings) { _, _ ->
          showSettings()
          // Leaving for settings finishes without finishRequestChain, so here no call is placed
          // and none is ended.
          finish()
        }
        .createThemedYesNo()
        .apply { show() }

      // Cleared so that re-entering the chain does not show this rationale again.
      permissions.clear()
      return true

  }

  //
  // Finished, report
  //
  private fun finishRequestChain() {
    if (isStopped) {
      finish()
      return
    }
    // Re-reads the actual grants instead of the prompt results, so permissions granted earlier or
    // in settings count. A non-empty list in either half means a mandatory permission is missing.
    val notGranted = splitRequestByRationale(mandatoryPermissionsSnapshot)
    val _optionallyNotGranted = splitRequestByRationale(optionalPermissionsSnapshot)
    if (notGranted.first.isEmpty() && notGranted.second.isEmpty()) {
      // Only the outgoing flows set a target. The answer flow has none, so nothing is started
      // here.
      callToSnapshot?.let {
        if (isVideoSnapshot)
          CallService.makeVideoCall(chatToCallSnapshot, it)
        else
          CallOptionsDialog.call(this, it)
      }
    } else {
      // With a mandatory permission missing, every stored call is ended, including ones not tied
      // to this target.
      activeCalls.items().forEach {
        CallService.endCall(it.callId)
      }
    }
    finish()
  }

  private fun closeRationale() {
    rationaleDialog?.dismiss()
    rationaleDialog = null
  }

  fun dismiss(callId: String) {
    // An instance with no target, from the answer flow, is closed by any call id.
    if (callId == callToSnapshot || callToSnapshot == null) {
      closeRationale()
      finish()
    }
  }

  private fun showSettings() {
    // Opens this app's details page in system settings, where the user can grant permissions by
    // hand.
    val uri = Uri.parse("package:$packageName")
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
      .addCategory(Intent.CATEGORY_DEFAULT)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    when (requestCode) {
      MICROPHONE_PERMISSION_REQUEST -> {
        Log.d(TAG, "#permission – got result, $permissions, $grantResults, isStopped: $isStopped")
        startRequestChain()
      }
    }
  }

  /**
   * True when at least one stored call has not ended.
   */
  private val hasActiveCalls: Boolean
    get() {
      var rv = false
      activeCalls.items().forEach {
        if (rv || !it.isEnded())
          rv = true
      }
      return rv
    }
}
