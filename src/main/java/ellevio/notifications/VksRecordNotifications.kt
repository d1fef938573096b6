/*
 * Posts high-priority notifications about call records, each replaceable by its tag, on a
 * notification channel that is created on first use. show asks getNotificationChannel for a
 * channel id and builds the notification with NotificationCompat. It can add a plain positive
 * action and a styled negative action, then posts the notification under the caller's tag with id
 * 0. tagForRecord builds tags of the form vksRecord.<recordId>. Errors in channel setup and in
 * posting are logged and swallowed, never thrown to the caller.
 */
package ellevio.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Typeface
import android.media.AudioAttributes
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.pelmebex.talker.App
import com.pelmebex.talker.R

import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.getColorValue
import ellevio.utils.getNameTag
import ellevio.utils.getStringValue

object VksRecordNotifications {

    private val TAG = getNameTag(VksRecordNotifications::class)

    /**
     * Example: recordId "42" gives "vksRecord.42".
     */
    fun tagForRecord(recordId: String) = "vksRecord.$recordId"

    /**
     * Prefix used to look up an existing channel; a newly created channel's id is this prefix with
     * Clock.utc() appended, so the stored id differs from this constant.
     */
    private const val RECORD_NOTIFICATION_CHANNEL = "videocallrecordnotification1."

    /**
     * Returns the id to pass to NotificationCompat.Builder. It is an empty string below Android O,
     * where channels don't exist, or when lookup or creation throws; otherwise it is the id of the
     * found or newly created channel.
     */
    private fun getNotificationChannel(): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return ""
        }
        val context = App.instance
        try {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Reuses the channel that existingChannel finds for the prefix; only when it yields
            // null is a new channel built and registered.
            return notificationManager.existingChannel(RECORD_NOTIFICATION_CHANNEL)?.id ?: run {
                val name = context.getString(R.string.notify_name_service)
                val notificationChannel =
                    NotificationChannel(
                        RECORD_NOTIFICATION_CHANNEL + Clock.utc(),
                        name,
                        NotificationManager.IMPORTANCE_HIGH)
                notificationChannel.description = context.getString(R.string.notify_name_service)
                notificationChannel.enableLights(true)
                notificationChannel.enableVibration(false)
                notificationChannel.setShowBadge(false)
                // A null sound URI makes the channel silent, and vibration is off too, so the
                // channel signals with lights and high importance only.
                notificationChannel.setSound(
                    null,
                    AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build())
                notificationManager.createNotificationChannel(notificationChannel)
                notificationChannel.id
            }
        } catch (ex: Throwable) {
            Log.e(TAG, "#initNotificationChannel ${ex.message}")
        }
        // Reached only after an exception, since both paths inside the try return.
        return ""
    }

    /**
     * Action labels come from the string resources positiveRes and negativeRes, each looked up
     * only when its matching intent is non-null. autoCancel dismisses the notification when its
     * body is tapped.
     */
    fun show(
        context: Context,
        tag: String,
        title: CharSequence,
        text: CharSequence,
        showIntent: PendingIntent? = null,
        positiveRes: Int = 0,
        positiveIntent: PendingIntent? = null,
        negativeRes: Int = 0,
        negativeIntent: PendingIntent? = null,
        autoCancel: Boolean = false)
    {
        try {
            val channel = getNotificationChannel()
            // The content intent starts as positiveIntent, so tapping the body does the positive
            // action unless showIntent, applied next, overrides it.
            val builder = NotificationCompat.Builder(context, channel)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.push_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(positiveIntent)
                .setAutoCancel(autoCancel)
            showIntent?.let { builder.setContentIntent(it) }
            builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary))
            builder.setStyle(NotificationCompat.BigTextStyle()
                .setBigContentTitle(title)
                .bigText(text))
            positiveIntent?.let {
                builder.addAction(
                    0,
                    getStringValue(positiveRes),
                    it)
            }
            negativeIntent?.let {
                // Negative action label: smaller, colored and bold
                val spannable = SpannableStringBuilder()
                val sizeSpan = RelativeSizeSpan(0.9f)
                // All three start offsets are read while the builder is still empty, so each is 0
                // and every span covers the whole label; SPAN_INCLUSIVE_EXCLUSIVE would only
                // matter if text were appended afterwards.
                val sizeStart = spannable.length
                val color = getColorValue(R.color.callui_end_button_normal)
                val colorSpan = ForegroundColorSpan(color)
                val colorStart = spannable.length
                val boldSpan = StyleSpan(Typeface.BOLD)
                val boldStart = spannable.length
                spannable.append(getStringValue(negativeRes))
                spannable.setSpan(
                    boldSpan,
                    boldStart,
                    spannable.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                spannable.setSpan(
                    colorSpan,
                    colorStart,
                    spannable.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                spannable.setSpan(
                    sizeSpan,
                    sizeStart,
                    spannable.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                // SpannedString copies the label into immutable spanned text before it is handed
                // to the action.
                builder.addAction(
                    0,
                    SpannedString(spannable),
                    negativeIntent)
            }
            run {
                // Id 0 with the caller's tag means a later show with the same tag replaces this
                // notification rather than adding another.
                NotificationCenterImpl.notificationManager(context).notify(tag, 0, builder.build())
            }
        } catch (ex: Throwable) {
            Log.e(TAG, "showRecordNotification error: ${ex.message}")
        }
    }
}
