/*
 * Shows a bottom sheet with the people in the active video call, plus accounts invited to it that
 * have not joined yet, and lets the user mute others, copy or share the join link, and open an
 * invite screen. updateModel reads the active call, builds the ordered participants list and the
 * invited map, and attaches the adapter. The adapter reads those two fields each time it binds a
 * row. Each row holder keeps one avatar binding and releases it when the row is recycled. When the
 * invite screen returns RESULT_OK, the sheet closes.
 */
package com.pelmebex.talker.main.details.videocalls

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityVideoCallParticipantsBinding
import com.pelmebex.talker.databinding.ItemVideoCallParticipantsBinding
import ru.ok.android.externcalls.sdk.id.ParticipantId
import ru.ok.android.webrtc.participant.NetworkStatus
import ellevio.config.BuildType
import ellevio.mango.vkcalls.ParticipantRole
import ellevio.mango.vkcalls.ParticipantState
import ellevio.mango.vkcalls.TribuneReason
import ellevio.mango.vkcalls.VideoCalls
import ellevio.mango.vkcalls.VksAccount
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.FullName
import ellevio.messenger.VcardStorage
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.utils.copyLinkToClipboard
import ellevio.utils.dismissKeyguard
import ellevio.utils.getNameTag
import ellevio.utils.getObjectSimpleIdentity
import ellevio.utils.setOnClickOnceListener
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class VideoCallParticipantsFragment : BottomSheetDialogFragment() {
  companion object {
    val TAG = getNameTag(this::class)
  }

  /**
   * Set in onCreateView; updateModel writes to these views, so calling it before the view exists
   * throws.
   */
  private lateinit var views: ActivityVideoCallParticipantsBinding
  private val avatars: Avatars = Injekt.get()
  private val vcardStorage: VcardStorage = Injekt.get()
  val videoCalls: VideoCalls = Injekt.get()

  /**
   * Order is hand-raised participants, then the rest, then placeholder rows for pending invitees;
   * the adapter indexes this list directly by position.
   */
  private var participants: List<ParticipantState> = emptyList()
  /**
   * Only the keys matter here: a participant whose account is a key is drawn as a pending invite.
   */
  private var invited: Map<VksAccount, Long> = emptyMap()

  /**
   * Computed in updateModel from the count of real participants, before invitees are appended.
   */
  private var onlyMeIsAlive = true

  /**
   * Registered as a field initializer because registerForActivityResult must be called before the
   * fragment reaches the created state.
   */
  private val inviteLauncher =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      // Вернулись из экрана приглашения: закрываем список участников
      if (it.resultCode == Activity.RESULT_OK) {
        dismissAllowingStateLoss()
      }
    }

  class ViewHolder(
    val avatars: Avatars,
    val view: ItemVideoCallParticipantsBinding,
  ) : RecyclerView.ViewHolder(view.root) {
    var participant: ParticipantState? = null

    /**
     * -1 means no binding is held; any other value is a handle from bindAvatarToView that must be
     * released before the holder binds again.
     */
    private var avatarBinding = -1L

    fun bindAvatar(
      account: String,
      name: FullName,
      avatarUri: String?,
    ) {
      Log.d(
        TAG,
        "#avatar bind1 - ${view.avatar.getObjectSimpleIdentity()}"
      )

      // Release the old handle first, so a reused holder does not keep the previous participant's
      // binding on the same ImageView.
      if (avatarBinding != -1L) {
        avatars.unbindAvatar(avatarBinding)
      }
      avatarBinding = avatars.bindAvatarToView(
        account = account,
        type = AvatarType.CONTACT,
        size = AvatarSize.LARGEST,
        imageView = view.avatar,
        uri = avatarUri.orEmpty(),
        name = name,
        -1,
      )

      Log.d(
        TAG,
        "#avatar bind2 - ${view.avatar.getObjectSimpleIdentity()}"
      )
    }

    /**
     * Clears both the handle and the drawable, so a recycled row shows no stale avatar until it is
     * bound again.
     */
    fun unbindAvatar() {
      if (avatarBinding != -1L) {
        avatars.unbindAvatar(avatarBinding)
        avatarBinding = -1L
      }
      view.avatar.setImageDrawable(null)
      Log.d(
        TAG,
        "#avatar unbind - ${view.avatar.getObjectSimpleIdentity()}"
      )
    }
  }

  private val adapter = object : RecyclerView.Adapter<ViewHolder>() {
    override fun getItemCount(): Int {
      return participants.size
    }

    override fun onBindViewHolder(
      holder: ViewHolder,
      position: Int,
    ) {
      // Returns without binding if the position is beyond the current list.
      val participant = participants.getOrNull(position) ?: return
      val inviting = invited[participant.account] != null

      holder.participant = participant

      holder.bindAvatar(
        account = participant.account.avatarAccount,
        name = participant.name,
        avatarUri = participant.avatarUri,
      )

      holder.view.let {
        val context = it.root.context
        // With no active call, the row gets its avatar but keeps the name, badges and buttons from
        // its previous bind.
        val call = videoCalls.activeCall ?: return

        val isMyself = participant.id == call.myParticipantId

        it.name.text = if (isMyself) {
          context.getString(R.string.chat_list_you)
        } else {
          participant.name.toString()
        }

        // Allowed only for other people, only when my role is not OTHER, and only when my level
        // number is at most theirs. For example, my level 1 against their level 2 allows it, while
        // 2 against 1 does not.
        val mayKickAndMute = isMyself.not() &&
            call.myRole.level <= participant.role.level &&
            call.myRole != ParticipantRole.OTHER

        it.handUpBadge.isVisible = participant.isHandUp

        val (micMutedColor, micMutedIcon) = if (participant.hasAudio) {
          R.color.videocall_bottom_toolbar_mic_on to
              R.drawable.button_icon_mic_on
        } else {
          R.color.videocall_bottom_toolbar_tint_off to
              R.drawable.button_icon_mic_off
        }

        it.mute.setImageResource(micMutedIcon)
        it.mute.imageTintList = ContextCompat.getColorStateList(
          context,
          micMutedColor,
        )
        // When the action is not allowed, the mic button still shows the participant's audio state
        // but ignores taps.
        it.mute.isClickable = mayKickAndMute
        it.mute.isVisible = inviting.not()

        it.kick.isClickable = mayKickAndMute
        // The kick button is hidden on every row, whatever mayKickAndMute says.
        it.kick.isVisible = false
        it.joinProgress.isVisible = inviting

        // Pending invitees are dimmed to 0.7 opacity and show a progress indicator in place of the
        // mic button.
        it.root.alpha = if (inviting) 0.7f else 1f
      }
    }

    override fun onCreateViewHolder(
      parent: ViewGroup,
      viewType: Int,
    ): ViewHolder {
      val view = ItemVideoCallParticipantsBinding.inflate(
        LayoutInflater.from(parent.context),
        parent,
        false
      )
      val holder = ViewHolder(
        avatars = avatars,
        view = view,
      )

      // Listeners are attached once per holder and read holder.participant at click time, so they
      // act on whichever participant the row shows now.
      holder.view.mute.setOnClickOnceListener {
        holder.participant?.let { participant ->
          val call = videoCalls.activeCall ?: return@setOnClickOnceListener
          call.mute(participant.id)
        }
      }

      holder.view.kick.setOnClickOnceListener {
        holder.participant?.let { participant ->
          val call = videoCalls.activeCall ?: return@setOnClickOnceListener
          call.kick(participant.id)
        }
      }

      return holder
    }

    // Releases the avatar binding whenever RecyclerView reuses a row.
    override fun onViewRecycled(holder: ViewHolder) {
      super.onViewRecycled(holder)
      holder.unbindAvatar()
    }
  }

  fun updateModel() {
    val call = videoCalls.activeCall ?: return
    val callId = call.parameters.callId
    val allParticipants = call.participants.all.values

    // toMutableMap gives a new map, so removing joined accounts below does not change the map that
    // getInvited returned.
    val notJoined = videoCalls.getInvited(callId.accessKey).toMutableMap()
    // Example: invited {A, B}, and A is already in the call, so invited becomes {B}.
    allParticipants.forEach { notJoined.remove(it.account) }
    invited = notJoined

    // filter keeps the relative order, so [x, y(hand up), z] becomes [y, x, z].
    participants = allParticipants
      .filter { it.isHandUp }
      .toMutableList()
      .apply {
        addAll(allParticipants.filter { it.isHandUp.not() })
      }

    onlyMeIsAlive = participants.size == 1

    // Приглашённые, но еще не подключившиеся
    invited.forEach { (account, _) ->
      val vcard = vcardStorage.vcard(account.abonentAccount)
      (participants as MutableList<ParticipantState>).add(
        ParticipantState(
          ParticipantId(account.vkId, false, 0),
          vcard.displayName,
          vcard.avatarUri,
          ParticipantRole.OTHER,
          false,
          false,
          NetworkStatus.GOOD,
          TribuneReason.EMPTY,
        )
      )
    }

    // This count includes the invitee rows appended above.
    if (BuildType.devFeatures.vkVcs.newUI) {
      views.title.text = "${getString(R.string.videocall_participants)}: ${participants.size}"
    }

    views.link.text = callId.joinUrl
    // The link hint is shown only when the call has a non-empty access key.
    views.linkInfo.isVisible = callId.accessKey.isNullOrEmpty().not()
    // Assigning the adapter again makes RecyclerView rebind every row from the lists just rebuilt.
    views.list.let {
      it.layoutManager = LinearLayoutManager(
        /* context = */ it.context,
        /* orientation = */ LinearLayoutManager.VERTICAL,
        /* reverseLayout = */ false,
      )
      it.adapter = adapter
    }
    // Guests get no invite button.
    views.invite.isVisible = call.parameters.options.isGuest.not()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    views = ActivityVideoCallParticipantsBinding.inflate(
      inflater,
      container,
      false,
    )
    return views.root
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?,
  ) {
    super.onViewCreated(view, savedInstanceState)

    views.copy.setOnClickOnceListener {
      val link = views.link.text.toString()
      context?.copyLinkToClipboard(
        label = link,
        text = link,
      )
    }

    views.share.setOnClickOnceListener {
      val link = views.link.text.toString()
      startActivity(Intent.createChooser(Intent().apply {
        action = Intent.ACTION_SEND
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, link)
      }, resources.getString(R.string.action_share)))
    }

    views.closeButton.setOnClickListener { dismissAllowingStateLoss() }

    views.invite.setOnClickOnceListener {
      val activity = activity ?: return@setOnClickOnceListener
      val call = videoCalls.activeCall ?: return@setOnClickOnceListener
      // Collects the accounts of USER participants so the invite screen can exclude people already
      // in the call; toSet drops duplicates.
      val abonents =
        call.participants.all
          .mapNotNull { (_, participant) ->
            when (participant.account.type) {
              VksAccount.Type.USER ->
                participant.account.abonentAccount
              else ->
                null
            }
          }
          .toSet()

      // The keyguard is dismissed before the invite activity starts.
      activity.dismissKeyguard()

      Metrica.reportEvent(Metrica.Events.VCS_ADD_PARTICIPANTS)

      inviteLauncher.launch(
        InviteToVideoCallActivity.intent(
          context = activity,
          params = InviteToVideoCallActivity.Params(
            accessKey = call.parameters.callId.accessKey,
            sessionId = call.parameters.callId.sessionId,
            excludeAccounts = abonents,
          ),
        )
      )
    }

    // Runs after the listeners are set, so the first render already has working buttons.
    updateModel()
  }

  override fun getTheme(): Int {
    return R.style.AppNew_BottomSheetDialog
  }
}
