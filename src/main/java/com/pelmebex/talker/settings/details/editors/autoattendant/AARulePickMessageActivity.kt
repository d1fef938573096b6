/*
 * Lets the user pick which voice message an auto attendant rule plays, and previews the picked
 * one. The list shows the user's own messages, then standard ones after a "no message" entry.
 * updateData rebuilds the list from AutoAttendant data and Profile permissions on configure, on
 * resume and on every listener callback while resumed. Tapping a row sets picked and asks
 * AutoAttendant for the file, and playback starts only when onGotFile returns a file for the id
 * that is still picked. Long-pressing a non-system message stores it in actionItem and opens a
 * confirmation dialog, whose positive button calls back into the activity to remove it.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.app.Dialog
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cocosw.bottomsheet.BottomSheet
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.media.VoicePlayer

import java.io.File

import ellevio.mango.AutoAttendant.AAData
import ellevio.mango.AutoAttendant.AutoAttendant
import ellevio.messenger.Profile
import ellevio.ui.helpers.item
import ellevio.utils.ActivityWithResult
import ellevio.utils.contains
import ellevio.utils.createThemedYesNo
import ellevio.utils.showWhenResumed
import ellevio.utils.takeIfNotEmpty

import uy.kohesive.injekt.injekt
import uy.kohesive.injekt.api.get

internal class AARulePickMessageActivity : AARulePickActivity(
    layoutId = R.layout.activity_aa_pick,
    titleResId = R.string.aa_play_message_title
) {
    companion object {
        /**
         * Starts this screen for a result, passing the current selection under "arg1"; a null
         * selection is passed as is.
         */
        fun pick(activity: ActivityWithResult, requestCode: Int, selected: String?) {
            activity.startActivityForResult2(
                Intent(activity, AARulePickMessageActivity::class.java)
                    .putExtra("arg1", selected),
                requestCode
            )
        }
    }

    /**
     * Confirms deleting the message held in actionItem.
     */
    internal class MessageDeleteConfirmDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.aa_play_messages_delete)
            .setMessage(R.string.aa_play_messages_delete_confirm)
            .setNegativeButton(R.string.btn_cancel) { di, _ -> di.dismiss() }
            .setPositiveButton(R.string.action_delete) { di, _ ->
                di.dismiss()
                // The confirmation reaches the activity only by casting the host; if the host is
                // another activity, nothing is removed.
                val hostActivity = activity
                (hostActivity as? AARulePickMessageActivity)?.onRemoveMessageConfirmed()
            }.createThemedYesNo()

        /**
         * Dismissing on pause keeps the dialog from outliving the screen, so a confirmation cannot
         * arrive after the activity has paused.
         */
        override fun onPause() {
            dismiss()
            super.onPause()
        }
    }

    private val autoAttendant: AutoAttendant = injekt.get()
    private val profile: Profile = injekt.get()
    /**
     * Null until configure runs, so every use goes through a safe call.
     */
    private var adapter: AAListAdapter? = null
    private val player = VoicePlayer()
    /**
     * Message waiting for delete confirmation, set on long-press and read by
     * onRemoveMessageConfirmed.
     */
    private var actionItem: AARulePickValue? = null

    private val autoAttendantListener = object : AutoAttendant.Listener {
        override fun onUpdate(data: AAData) {
            updateData()
        }

        override fun onUpdateMelodies(data: AAData) {
            updateData()
        }

        override fun onGotFile(melody: AAData.Melody, file: File?) {
            // Comparing against picked drops files that arrive after the user has moved to another
            // row, so only the current choice plays.
            if (file != null && melody.id.toString() == picked) playMelody(file)
        }

        override fun onError(error: Throwable) {
            updateData()
        }
    }

    private val profileListener = object : Profile.Listener {
        override fun onUserServicesChanged() {
            updateData()
        }

        override fun onUserPermissionsChanged() {
            updateData()
        }
    }

    private val adapterListener = object : AAListAdapter.Listener {
        override fun onSectionActionClick(item: AARulePickSection) {
            onAddMessage()
        }

        override fun onItemClick(item: AARulePickValue) {
            // A second tap on the row that is playing acts as stop; a tap on a row that is picked
            // but not playing fetches and plays it again.
            if (picked == item.id && player.isPlaying) stopMelody() else {
                picked = item.id
                adapter?.pickedItem = item.id
                // The "no message" row has an empty id, so picking it only stops playback.
                if (picked.isEmpty()) stopMelody() else {
                    val messageId = item.id.toLongOrNull() ?: return
                    val melody = autoAttendant.get().melodies.find { it.id == messageId } ?: return
                    // Playback is asynchronous and continues in onGotFile once the file is
                    // delivered.
                    autoAttendant.getMelodyFile(melody)
                }
            }
        }

        override fun onItemLongClick(item: AARulePickValue) {
            // Rows with an empty id, such as the "no message" row, and system melodies cannot be
            // deleted.
            val messageId = item.id.takeIfNotEmpty()?.toLongOrNull() ?: return
            val melody = autoAttendant.get().melodies.find { it.id == messageId } ?: return
            if (melody.isSystem) return
            actionItem = item
            MessageDeleteConfirmDialog().let {
                it.showWhenResumed(lifecycle, supportFragmentManager, it.javaClass.name)
            }
        }
    }

    private fun playMelody(file: File) {
        // Stops any earlier preview first, so two messages never play at once.
        stopMelody()
        player.start(file.toString(), 0, Int.MIN_VALUE)
    }

    private fun stopMelody() {
        player.stop()
        player.reset()
    }

    /**
     * Listeners are attached only while resumed, and updateData catches changes missed while
     * paused.
     */
    override fun onResume() {
        super.onResume()
        autoAttendant.addListener(autoAttendantListener)
        profile.addListener(profileListener)
        updateData()
    }

    override fun onPause() {
        autoAttendant.removeListener(autoAttendantListener)
        profile.removeListener(profileListener)
        // Playback stops when the screen pauses.
        stopMelody()
        super.onPause()
    }

    override fun configure() {
        // The adapter starts empty and is filled by the updateData call at the end of configure.
        adapter = AAListAdapter(adapterListener, emptyList()).also {
            it.pickedItem = picked
        }
        recyclerView = findViewById<RecyclerView?>(R.id.list)
        recyclerView?.apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context).apply {
                // Detached child views go back to the recycled pool.
                setRecycleChildrenOnDetach(true)
            }
            itemAnimator = null
            addItemDecoration(AAListAdapter.ItemDecoration(this@AARulePickMessageActivity))
            adapter = this@AARulePickMessageActivity.adapter
        }
        updateData()
    }

    /**
     * Order is: "my messages" section (adding allowed only with voiceMessagesSettingsAccess), user
     * melodies, "standard" section, "no message" row, system melodies. Each group is sorted by
     * name. Example: if picked is "42" and melody 42 was removed, no row has id "42", so picked
     * becomes "" and matches the "no message" row.
     */
    private fun updateData() {
        val items = mutableListOf<AARulePickItem>()
        val melodies = autoAttendant.get().melodies.sortedBy { it.name }
        items += AARulePickSection(id = "", value = getString(R.string.aa_play_messages_my), canAdd = profile.permissions.voiceMessagesSettingsAccess)
        items += melodies.filter { !it.isSystem }.map { AARulePickValue(it.id.toString(), it.name) }
        items += AARulePickSection(id = "", value = getString(R.string.aa_play_messages_standard), canAdd = false)
        items += AARulePickValue("", getString(R.string.aa_play_message_no_message))
        items += melodies.filter { it.isSystem }.map { AARulePickValue(it.id.toString(), it.name) }
        adapter?.set(items)
        // Reset the selection when the picked message is no longer in the list
        val exists = items.contains { it.id == picked }
        if (!exists) {
            picked = ""
            adapter?.pickedItem = picked
        }
    }

    /**
     * The click id is matched against the same string resources passed to item, routing to record
     * or upload.
     */
    private fun onAddMessage() {
        item(
            item(
                BottomSheet.Builder(this, R.style.BottomSheet_StyleDialog),
                R.drawable.chat_voice_record_icon,
                R.string.aa_play_messages_record
            ),
            R.drawable.icon_cloud_upload,
            R.string.aa_play_messages_upload
        ).listener { _, i ->
            when (i) {
                R.string.aa_play_messages_record -> onRecordMessage()
                R.string.aa_play_messages_upload -> onUploadMessage()
            }
        }.build().show()
    }

    private fun onRecordMessage() {
        AAMessageRecordActivity.start(this)
    }

    private fun onUploadMessage() {
        AAMessageUploadActivity.start(this)
    }

    private fun onRemoveMessageConfirmed() {
        // Returns quietly when no message was long-pressed or its id is not numeric.
        val messageId = actionItem?.id?.toLongOrNull() ?: return
        autoAttendant.removeMelody(messageId)
    }
}
