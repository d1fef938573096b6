/*
 * A password-creation screen in the login flow checks the typed password against rules built from
 * server-supplied password settings and shows the result as a styled checklist under the input.
 * Text changes and the arrival of settings both schedule validatePassword, which rebuilds the rule
 * map, enables or disables the proceed button and renders either the checklist or the last server
 * error. Proceed sends the password through loginFlow's loginAuth, whose error callback stores a
 * server-side validation message that stays visible until the next edit. The view binding exists
 * only between onCreateView and onDestroyView, so delayed callbacks go through the nullable field.
 */
package com.pelmebex.talker.login.fragments

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentLogin2NewPasswordBinding
import com.pelmebex.talker.login.LoginFragmentType
import ellevio.api.Responses
import ellevio.errors.AuthApiException
import ellevio.errors.MangoApiException
import ellevio.singletons.Log
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.TAG
import ellevio.utils.postDebounced
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.takeIfNotEmpty
import kotlin.text.Regex

class NewPassword: LoginFragment() {
    override val title: Int
        get() = R.string.login_page_create_password
    override val type: LoginFragmentType
        get() = LoginFragmentType.NEW_PASSWORD

    private var _fragmentView: FragmentLogin2NewPasswordBinding? = null
    /**
     * Throws when read outside the view lifecycle; posted tasks and async callbacks use
     * _fragmentView with safe calls instead.
     */
    private val fragmentView
        get() = _fragmentView!!

    /**
     * Starts as DEFAULT and is replaced once getPasswordSettings answers, so the first checks run
     * against the default rules.
     */
    private var passwordSettings: Responses.PasswordSettings = Responses.PasswordSettings.DEFAULT
    private val regexLowerLetters = "[a-z]".toRegex()
    private val regexUpperLetters = "[A-Z]".toRegex()
    private val regexNumbers = "(\\d+)".toRegex()
    /**
     * Rewritten on every check to the full character set minus the prohibited characters; also
     * shown in the SPECIAL label.
     */
    private var regexSpecialChars = "!@#\$%^&*()-_+{}[]|\\:;<>,./~\u0060\"\'=?№"
    private var regexForbidden: Regex? = null
    private var regexSpecial: Regex? = null
    /**
     * When non-empty it replaces the rule checklist; any edit clears it.
     */
    private var serverError: String? = null

    private val pass: String
        get() = fragmentView.passwordInput.text?.toString() ?: ""

    override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
    ): View? {
        _fragmentView = FragmentLogin2NewPasswordBinding.inflate(inflater, container, false)
        return fragmentView.root
    }

    override fun onDestroyView() {
        _fragmentView = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fragmentView.skip.visibility = View.GONE

        // Ignores repeated clicks on the same view within the click timeout
        fragmentView.skip.setOnClickListener { v ->
            val viewId = System.identityHashCode(v)
            // The last clicked view and time are shared globals, so a second click on the same
            // view within ONCE_CLICK_TIMEOUT is dropped, while a click on another view passes at
            // once.
            if (setOnClickOnceListener_lastView == viewId &&
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                return@setOnClickListener
            }
            setOnClickOnceListener_lastView = viewId
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            loginFlow?.showSelectSip()
        }

        fragmentView.passwordInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Cleared before revalidation so the checklist, not a stale server message, shows
                // for the new text.
                serverError = null
                _fragmentView?.passwordInput?.postDebounced(validatePasswordTask, 200L)
            }
        })

        fragmentView.proceed.setOnClickListener { v ->
            val viewId = System.identityHashCode(v)
            if (setOnClickOnceListener_lastView == viewId &&
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                return@setOnClickListener
            }
            setOnClickOnceListener_lastView = viewId
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            // Both outcomes come back through onError or onDone.
            loginFlow?.loginAuth?.setPassword(pass, this::onError, this::onDone)
        }

        fragmentView.passwordInput.requestFocus()
        loginFlow?.apply {
            // Settings depend on the product; once they arrive the rules are rechecked against
            // them.
            loginAuth.getPasswordSettings(model.productId) { settings ->
                this@NewPassword.passwordSettings = settings
                _fragmentView?.passwordInput?.postDebounced(validatePasswordTask, 200L)
            }
        }

        // Runs at once so the button state and checklist are set before any settings or edits
        // arrive.
        validatePassword()
    }

    private fun onDone() {
        Log.d(this@NewPassword.TAG, "#login credentials set")
        loginFlow?.showSelectSip()
    }

    /**
     * If the fragment is no longer attached to a context, the error is neither shown nor stored.
     */
    private fun onError(err: Throwable) {
        val context = context ?: return
        val formattedError = if (err is AuthApiException) {
            val settings = passwordSettings.settings ?: Responses.PasswordSettings.DEFAULT.settings!!
            err.uiString(context, settings).toString()
        } else err.toString()
        // Only password-rejection errors are kept, so they replace the checklist; other errors go
        // only to showError.
        serverError = if (err is AuthApiException.PasswordValidationError || err is MangoApiException.MalformedPassword) formattedError else null
        loginFlow?.showError(err, formattedError)
        // resetError is false so the error just passed to showError is not cleared again by
        // resetError.
        validatePassword(resetError = false)
    }

    /**
     * Each entry maps to its checklist label; the list order comes from the insertion order in
     * checkPasswordRules.
     */
    enum class Rules(val resId: Int) {
        LENGTH(R.string.login2_reset_rule_length),
        NUMBER(R.string.login2_reset_rule_number),
        LOWER(R.string.login2_reset_rule_lower),
        UPPER(R.string.login2_reset_rule_upper),
        SPECIAL(R.string.login2_reset_rule_special),
        PROHIBITED(R.string.login2_reset_rule_prohibited),
        WEAK(R.string.login2_reset_rule_weak),
        LAST(R.string.login2_reset_rule_last)
    }

    /**
     * true means met and false means failed, while null marks rules only the server can check,
     * which are listed but never block. SPECIAL and PROHIBITED appear only when their regexes
     * exist. Example: prohibitedChars "<>", min 8, max 64, password "Abcdef1!" gives LENGTH,
     * NUMBER, LOWER, UPPER, SPECIAL and PROHIBITED all true.
     */
    private fun checkPasswordRules(pass: String, settings: Responses.PasswordSettings.Settings): Map<Rules, Boolean?> {
        val rules = linkedMapOf<Rules, Boolean?>()

        // Both bounds are inclusive: with min 8 a length of 8 passes.
        rules[Rules.LENGTH] = settings.minLength <= pass.length && pass.length <= settings.maxLength
        rules[Rules.NUMBER] = regexNumbers.containsMatchIn(pass)
        rules[Rules.LOWER] = regexLowerLetters.containsMatchIn(pass)
        rules[Rules.UPPER] = regexUpperLetters.containsMatchIn(pass)
        // Without prohibited characters there is no forbidden regex, so the PROHIBITED rule is
        // omitted.
        regexForbidden = settings.prohibitedChars?.let { takeIfNotEmpty(it) }?.let { "[${Regex.escape(it)}]".toRegex() }
        // Special characters are always derived from the full set, minus the prohibited ones
        regexSpecialChars = regexForbidden?.replace("!@#\$%^&*()-_+{}[]|\\:;<>,./~\u0060\"\'=?№", "")
            ?: "!@#\$%^&*()-_+{}[]|\\:;<>,./~\u0060\"\'=?№"
        // If every special character were prohibited, the SPECIAL rule is dropped rather than made
        // impossible to meet.
        regexSpecial = if (regexSpecialChars.isEmpty()) null else "[${Regex.escape(regexSpecialChars)}]".toRegex()
        regexSpecial?.let { rules[Rules.SPECIAL] = it.containsMatchIn(pass) }
        regexForbidden?.let { rules[Rules.PROHIBITED] = !it.containsMatchIn(pass) }
        if (settings.checkWeakPassword == true) rules[Rules.WEAK] = null
        if ((settings.historyDepth ?: 0) > 0) rules[Rules.LAST] = null
        return rules
    }

    /**
     * The bullet always gets label_color. A met rule is struck through in message_text, a
     * server-checked (null) rule gets label_color, and a failed rule keeps the default text color.
     * An empty label appends nothing.
     */
    private fun appendValidation(ssb: SpannableStringBuilder, context: Context, label: CharSequence, valid: Boolean?): SpannableStringBuilder {
        if (label.isNotEmpty()) {
            val start = ssb.length
            ssb.append("• ")
            ssb.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        context,
                        R.color.label_color
                    )
                ), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val startLabel = ssb.length
            ssb.append(label)

            if (valid == true) {
                ssb.setSpan(StrikethroughSpan(), startLabel, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            context,
                            R.color.message_text
                        )
                    ), startLabel, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else if (valid == null) {
                ssb.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            context,
                            R.color.label_color
                        )
                    ), startLabel, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        return ssb
    }

    /**
     * Writes one line per rule in map order, each ending in a newline; an empty label still adds
     * its newline.
     */
    private fun formatInputLabel(context: Context, rules: Map<Rules, Boolean?>, settings: Responses.PasswordSettings.Settings): CharSequence {
        val ssb = SpannableStringBuilder()
        rules.forEach { (rule, valid) ->
            val label = when (rule) {
                Rules.LENGTH       -> getString(rule.resId, settings.minLength, settings.maxLength)
                Rules.NUMBER       -> getString(rule.resId)
                Rules.LOWER        -> getString(rule.resId)
                Rules.UPPER        -> getString(rule.resId)
                Rules.SPECIAL      -> getString(rule.resId, regexSpecialChars)
                Rules.PROHIBITED   -> getString(rule.resId, settings.prohibitedChars)
                Rules.WEAK         -> getString(rule.resId)
                Rules.LAST         -> getString(rule.resId, settings.historyDepth)
            }
            appendValidation(ssb, context, label, valid)
            ssb.append('\n')
        }
        return ssb
    }

    private fun validatePassword(resetError: Boolean = true) {
        // Guards against the posted task or settings callback firing after the view is destroyed.
        if (_fragmentView == null) return
        if (resetError) loginFlow?.resetError()
        val settings = passwordSettings.settings ?: Responses.PasswordSettings.DEFAULT.settings!!
        val rules = checkPasswordRules(pass, settings)

        // Null rules count as passing, so only an explicit false disables proceed: LENGTH true and
        // NUMBER false keeps the button off.
        val valid = rules.entries.firstOrNull { it.value == false } == null
        fragmentView.proceed.isEnabled = valid
        fragmentView.passwordError.text = if (serverError?.isNotEmpty() == true) serverError else formatInputLabel(fragmentView.passwordInput.context, rules, settings)
    }

    /**
     * One shared Runnable is reused for every postDebounced call.
     */
    private val validatePasswordTask = Runnable { validatePassword() }
}
