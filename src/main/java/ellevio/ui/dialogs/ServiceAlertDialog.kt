/*
 * Shows a message dialog from any Context by starting a wrapper activity in a new task that hosts
 * AlertFragment. Each companion launcher packs title, text, button, URL and complaint data into
 * Intent extras. onCreate copies those extras into the fragment's arguments, and the fragment
 * reads them to build an AlertDialog. The static shown flag is set in onCreate and cleared in
 * onDestroy, and while it is true every launcher logs and drops the request. Every button, dismiss
 * and cancel path finishes the activity, which ends the shown state.
 */
package ellevio.ui.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.pelmebex.talker.R

import kotlinx.serialization.encodeToString

import ellevio.config.BuildType
import ellevio.serialization.jsonWithNulls
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.utils.createThemedYesNo
import ellevio.utils.openUrlWithBrowser

/**
 * Активити-обёртка для показа диалога с сообщением из любого контекста.
 */
class ServiceAlertDialog : AppCompatActivity() {
    companion object {
        private val TAG = "ServiceAlertDialog"

        /**
         * Keys are shared by the launchers and AlertFragment. Integer resource keys are read with
         * default -1, which means the value is absent.
         */
        const val ARG_TITLE: String = "arg1"
        const val ARG_TEXT: String = "arg2"
        const val ARG_TEXT_RESOURCE: String = "arg3"
        const val ARG_BTN_RESOURCE: String = "arg4"
        const val ARG_TITLE_RESOURCE: String = "arg6"
        const val ARG_ACTION_URL: String = "arg7"

        /**
         * String текст комментария для кнопки жалобы в диалоге.
         * Если пустой, то кнопка не показывается.
         */
        const val ARG_CALL_COMPLAIN_COMMENT = "arg8"
        /**
         * When true, the neutral OK button is omitted. Only the resource-id show overload sets it.
         */
        const val ARG_NO_OK_BUTTON: String = "arg9"

        /** JSON класса {@link SendReportActivity.CallComplainInfo} */
        const val ARG_CALL_COMPLAIN_INFO = "arg10"

        /**
         * Process-wide rather than per instance. It is true from onCreate until onDestroy of the
         * hosting activity.
         */
        private var shown = false

        /**
         * Because ARG_NO_OK_BUTTON is set, the dialog shows only the given button, and the user
         * closes it through that button or by cancelling.
         */
        fun show(context: Context, title: Int, text: Int, button: Int) {
            if (shown) {
                Log.e(TAG, "#show $text / диалог с ошибкой уже показан")
                return
            }

            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity Context
            // such as an application or service.
            context.startActivity(Intent(context, ServiceAlertDialog::class.java)
                .putExtra(ARG_TITLE_RESOURCE, title)
                .putExtra(ARG_TEXT_RESOURCE, text)
                .putExtra(ARG_BTN_RESOURCE, button)
                .putExtra(ARG_NO_OK_BUTTON, true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /**
         * Диалог с сообщением и кнопкой жалобы на звонок.
         */
        fun complainCall(
            context: Context, text: String, comment: String,
            callInfo: SendReportActivity.CallComplainInfo) {
            if (shown) {
                Log.e(TAG, "#show $text / диалог с ошибкой уже показан")
                return
            }

            // callInfo travels as a JSON string and is decoded back in onCreateDialog. A non-empty
            // comment makes the complaint button appear.
            context.startActivity(Intent(context, ServiceAlertDialog::class.java)
                .putExtra(ARG_TEXT, text)
                .putExtra(ARG_CALL_COMPLAIN_COMMENT, comment)
                .putExtra(ARG_CALL_COMPLAIN_INFO, jsonWithNulls.encodeToString(callInfo))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /**
         * Диалог с сообщением и кнопкой жалобы на звонок.
         */
        fun complainCall(
            context: Context, title: String, text: String, @StringRes action: Int,
            actionUrl: String, comment: String, callInfo: SendReportActivity.CallComplainInfo
        ) {
            if (shown) {
                Log.e(TAG, "#show $text / диалог с ошибкой уже показан")
                return
            }

            // Combines both features: the positive button labelled action opens actionUrl, and the
            // negative button files the complaint.
            context.startActivity(Intent(context, ServiceAlertDialog::class.java)
                .putExtra(ARG_TITLE, title)
                .putExtra(ARG_TEXT, text)
                .putExtra(ARG_BTN_RESOURCE, action)
                .putExtra(ARG_ACTION_URL, actionUrl)
                .putExtra(ARG_CALL_COMPLAIN_COMMENT, comment)
                .putExtra(ARG_CALL_COMPLAIN_INFO, jsonWithNulls.encodeToString(callInfo))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        fun show(context: Context, title: String, text: String,
                 @StringRes action: Int, actionUrl: String) {
            if (shown) {
                Log.e(TAG, "#show $text / диалог с ошибкой уже показан")
                return
            }

            context.startActivity(Intent(context, ServiceAlertDialog::class.java)
                .putExtra(ARG_TITLE, title)
                .putExtra(ARG_TEXT, text)
                .putExtra(ARG_BTN_RESOURCE, action)
                .putExtra(ARG_ACTION_URL, actionUrl)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /**
         * No title or button extras are added, so the dialog shows only the message with the
         * default OK button.
         */
        fun show(context: Context, @StringRes text: Int) {
            if (shown) {
                Log.e(TAG, "#show $text / диалог с ошибкой уже показан")
                return
            }

            context.startActivity(Intent(context, ServiceAlertDialog::class.java)
                .putExtra(ARG_TEXT_RESOURCE, text)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        fun show(context: Context, text: String) {
            if (shown) {
                Log.e(TAG, "#show $text / диалог с ошибкой уже показан")
                return
            }

            context.startActivity(Intent(context, ServiceAlertDialog::class.java)
                .putExtra(ARG_TEXT, text)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the fragment check, so a recreated activity still counts as showing and
        // blocks new requests.
        shown = true

        // After recreation the fragment manager restores the existing AlertFragment, so adding
        // another would stack a duplicate dialog.
        if (supportFragmentManager.findFragmentByTag(AlertFragment::class.java.simpleName) != null) {
            return
        }

        AlertFragment().apply {
            // Copying the extras into arguments lets the fragment rebuild the same dialog after a
            // configuration change.
            arguments = Bundle(intent.extras)
            show(supportFragmentManager, AlertFragment::class.java.simpleName)
        }
    }

    override fun onDestroy() {
        shown = false
        super.onDestroy()
    }

    class AlertFragment : DialogFragment() {
        @SuppressLint("WrongConstant", "CheckResult")
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // If no arguments exist, an empty bundle is attached, so every value falls back to its
            // default.
            val args = arguments ?: Bundle().also(::setArguments)
            val ctx = requireContext()
            val message = args.getString(ARG_TEXT)
            @StringRes val resMessage = args.getInt(ARG_TEXT_RESOURCE, -1)
            @StringRes val resBtn = args.getInt(ARG_BTN_RESOURCE, -1)
            @StringRes val titleRes = args.getInt(ARG_TITLE_RESOURCE, -1)
            val title = args.getString(ARG_TITLE, "")
            val actionUrl = args.getString(ARG_ACTION_URL)
            val complainComment = args.getString(ARG_CALL_COMPLAIN_COMMENT, "")
            // The result is null when the extra is missing, empty or fails to decode. The
            // complaint button can still appear and then only reports the metric and finishes.
            val callInfo = args.getString(ARG_CALL_COMPLAIN_INFO, "")
                .takeUnless { it.isNullOrEmpty() }
                ?.let { complainInfo ->
                    try {
                        jsonWithNulls.decodeFromString<SendReportActivity.CallComplainInfo?>(complainInfo)
                    } catch (error: Exception) {
                        Log.w(SendReportActivity.CallComplainInfo::class.java.name, error)
                        BuildType.devFeatures.logs.showValidationExceptions
                        null
                    }
                }
            val isNoOkButton = args.getBoolean(ARG_NO_OK_BUTTON, false)
            val builder = AlertDialog.Builder(ctx).logged

            // Any dismissal closes the host activity too, so no empty activity is left behind.
            builder.setOnDismissListener { activity?.finish() }
            if (!isNoOkButton) {
                builder.setNeutralButton(android.R.string.ok) { _, _ -> activity?.finish() }
            }

            // The string title is applied after the resource title, so if both are given, the
            // string wins.
            if (titleRes != -1) builder.setTitle(titleRes)
            if (!title.isNullOrEmpty()) builder.setTitle(title)
            // A resource message takes precedence. The string message is used only when
            // ARG_TEXT_RESOURCE is absent, and a null string leaves the message empty.
            if (resMessage != -1) builder.setMessage(resMessage)
            else {
                builder.setMessage(message)
            }
            // The complaint button is shown only for a non-empty comment. For example,
            // complainCall with comment "" gives no negative button.
            if (complainComment.isNotEmpty()) {
                builder.setNegativeButton(R.string.sip_error_complain_btn) { _, _ ->
                    callInfo?.apply { SendReportActivity.showCallComplain(ctx, complainComment, callInfo) }

                    Metrica.reportEvent(Metrica.Events.ACTION_BUGREPORT_OUTGOING_CALL)
                    activity?.finish()
                }
            }
            // The positive button exists only when a label resource was passed. The URL is opened
            // only when it is non-empty, and the activity finishes either way.
            if (resBtn != -1) {
                builder.setPositiveButton(resBtn) { _, _ ->
                    if (!actionUrl.isNullOrEmpty()) openUrlWithBrowser(ctx, actionUrl)
                    activity?.finish()
                }
            }

            return builder.createThemedYesNo()
        }

        /**
         * Back press or an outside touch cancels the dialog, and this also finishes the host
         * activity.
         */
        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            activity?.finish()
        }
    }
}
