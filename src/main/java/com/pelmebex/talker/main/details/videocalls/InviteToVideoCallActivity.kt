/*
 * Lets the user pick accounts and invite them to a video call session. A caller builds the launch
 * Intent with `intent`, which stores `Params` as JSON; `onCreate` decodes it or closes at once,
 * then hosts a `PageSelectGroupMembers` page. Both the page's done event and the toolbar invite
 * item lead to `proceed`, which sends the invite with a blocking overlay and returns `RESULT_OK`
 * on success. Page changes and progress changes rebuild the toolbar menu through
 * `invalidateOptionsMenu`.
 */
package com.pelmebex.talker.main.details.videocalls

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityInviteToVideoCallBinding
import com.pelmebex.talker.main.details.chat.newchat.PageSelectGroupMembers
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import ellevio.config.BuildType
import ellevio.mango.vkcalls.VideoCalls
import ellevio.messenger.VcardStorage
import ellevio.messenger.abonentIdFromAccount
import ellevio.serialization.serializer
import ellevio.singletons.Log
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.elements.PageBase
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.CoroutineOperation
import ellevio.utils.configureBackNavigation
import ellevio.utils.hideKeyboard
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class InviteToVideoCallActivity : AppCompatActivity() {

  companion object {
    /**
     * Extra key holding the JSON-encoded `Params`.
     */
    private const val ARG_PARAMS = "arg1"

    /**
     * Encodes with the shared `serializer`, the same one `onCreate` decodes with.
     */
    fun intent(
      context: Context,
      params: Params,
    ): Intent = Intent(context, InviteToVideoCallActivity::class.java)
      .putExtra(ARG_PARAMS, serializer.encodeToString(params))
  }

  @Serializable
  class Params(
    val accessKey: String,
    val sessionId: String?,
    val excludeAccounts: Set<String>,
  )

  private val videoCalls: VideoCalls = Injekt.get()
  private lateinit var pageSelectMembers: PageSelectGroupMembers

  /**
   * Placeholder only; `onCreate` replaces it before any invite can be sent.
   */
  private var params: Params = Params("", null, emptySet())
  private lateinit var views: ActivityInviteToVideoCallBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val paramsJson = intent.getStringExtra(ARG_PARAMS)
    // A missing extra, an empty string and a failed decode all end as null.
    val params = if (!paramsJson.isNullOrEmpty()) {
      try {
        serializer.decodeFromString<Params?>(paramsJson)
      } catch (e: Exception) {
        Log.w(Params::class.java.name, e)
        BuildType.devFeatures.logs.showValidationExceptions
        null
      }
    } else {
      null
    }

    // Returning here skips inflating the layout and building the page.
    if (params == null) {
      finish()
      return
    }

    this.params = params
    views = ActivityInviteToVideoCallBinding.inflate(layoutInflater)
    setContentView(views.root)
    adjustActivityInsets(
      statusBarStyle = StatusStyle.dark,
      topBound = views.toolbar,
      bottomBound = views.pageSelectGroupMembers.membersList,
      navigationBarStyle = NavigationStyle.light
    )
    configureBackNavigation(views.toolbar, this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        finish()
      }
    })
    // The listener connects page events back to this activity, and the last argument hands over
    // the caller's excluded accounts.
    pageSelectMembers = PageSelectGroupMembers(
      views.pageSelectGroupMembers.root,
      selectMembersListener,
      this,
      Injekt.get<VcardStorage>(),
      null,
      null,
      null,
      false,
      params.excludeAccounts
    )
  }

  /**
   * Runs again after each `invalidateOptionsMenu`. While busy, the menu is a single spinner item;
   * otherwise the invite item is enabled only when the page's `allowNextPage` allows it.
   */
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    if (inProgress) {
      val waitIndicator = menu.add("")
      waitIndicator.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
      waitIndicator.setActionView(R.layout.view_toolbar_wait_indicator)
    } else {
      menuInflater.inflate(R.menu.menu_videocall_invite, menu)
      val nextItem = menu.findItem(R.id.action_invite)
      nextItem.isEnabled = pageSelectMembers.allowNextPage
    }
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.action_invite -> {
        proceed()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  /**
   * Drives both the menu contents and the overlay, so both change together in `showProgress`.
   */
  private var inProgress = false
  private fun showProgress(value: Boolean) {
    if (value) {
      views.root.hideKeyboard()
    }
    inProgress = value
    // Rebuilds the menu so `onCreateOptionsMenu` swaps between the spinner and the invite item.
    invalidateOptionsMenu()
    views.blockingOverlay.visibility = if (inProgress) View.VISIBLE else View.GONE
  }

  private fun showErrorAlert(
    errorResId: Int? = null,
    errorText: String? = null,
    dismissDialog: Boolean = false,
  ) {
    // With `dismissDialog` true the screen closes instead of clearing progress; the alert is shown
    // either way. Text beats a resource id, and `flip_error` is the fallback.
    if (dismissDialog) finish() else showProgress(false)
    when {
      errorText != null -> ServiceAlertDialog.show(this, errorText)
      errorResId != null -> ServiceAlertDialog.show(this, errorResId)
      else -> ServiceAlertDialog.show(this, R.string.flip_error)
    }
  }

  /**
   * Every invite attempt, from either trigger, is launched through this one operation object.
   */
  private var pendingRequest = CoroutineOperation()

  private fun proceed() {
    pendingRequest.launchOnMain {
      // Accounts without an abonent id are dropped; if none remain, nothing is sent and no
      // progress is shown.
      val selectedList = pageSelectMembers.selectedList.mapNotNull { it.abonentIdFromAccount }
      if (selectedList.isEmpty()) return@launchOnMain

      showProgress(true)

      // RESULT_OK is set and the screen closed only once the invite is sent; a failed invite keeps
      // the screen open and shows the error.
      try {
        videoCalls.invite(params.accessKey, params.sessionId, selectedList)
        showProgress(false)
        setResult(Activity.RESULT_OK)
        finish()
      } catch (ex: Throwable) {
        showErrorAlert()
      }
    }
  }

  /**
   * `onDone` takes the same path as the invite menu item, and `onChanging` re-checks whether that
   * item is enabled.
   */
  private val selectMembersListener = object : PageBase.Delegate {
    override fun onDone(page: PageBase) = proceed()
    override fun onChanging(page: PageBase) = invalidateOptionsMenu()
  }

}
