/*
 * Collects a new password and checks it against fixed rules: 8 to 16 characters with at least one
 * ASCII lowercase letter, uppercase letter and digit. Typing schedules a check 500 ms after the
 * last keystroke; the check shows a hint icon and message for the first failing rule, allows the
 * proceed button only for a valid password and notifies a LoginWithCodeWorkflow host. The host
 * reads password, which yields the text only when valid, and sets locked while work runs.
 */
package com.pelmebex.talker.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentLoginCreatePasswordNewPasswordBinding

import ellevio.utils.setOnClickOnceListener

class LoginCreatePasswordNewPasswordFragment : Fragment() {
    private var _fragmentView: FragmentLoginCreatePasswordNewPasswordBinding? = null
    private val fragmentView get() = _fragmentView!!
    
    var locked: Boolean = false
        set(value) {
            field = value
            if (view == null) return
            
            fragmentView.passwordInput.isEnabled = !value
            fragmentView.proceed.isWorking = value
        }
    
    private val regexLowerLetters = Regex("[a-z]")
    private val regexUpperLetters = Regex("[A-Z]")
    private val regexNumbers = Regex("(\\d+)")
    
    private fun isValidPassword(password: String): Boolean = password.let {
        it.length in 8..16 &&
            regexLowerLetters.containsMatchIn(it) &&
            regexUpperLetters.containsMatchIn(it) &&
            regexNumbers.containsMatchIn(it)
    }
    
    /**
     * Returns the text only if it passes isValidPassword, else an empty string: "Abc12345" comes
     * back, "abc12345" gives "".
     */
    val password: String get() {
        val password = if (view != null) fragmentView.passwordInput.getText().toString()
        else ""
        return if (isValidPassword(password)) password
        else ""
    }
    
    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _fragmentView = FragmentLoginCreatePasswordNewPasswordBinding.inflate(inflater, container, false)
        return _fragmentView?.root
    }
    
    override fun onDestroyView() {
        _fragmentView = null
        super.onDestroyView()
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fragmentView.passwordInput.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Cancelling the pending check before reposting debounces input: only the last
                // change before a 500 ms pause triggers validation.
                fragmentView.passwordInput.removeCallbacks(validatePasswordTask)
                fragmentView.passwordInput.postDelayed(validatePasswordTask, 500)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        
        fragmentView.passwordInput.setOnEditorActionListener { _, actionId, _ ->
            if (0 != (actionId and 0xFF)) {
                // The action is consumed even when the password is not yet valid, so nothing moves
                // forward on invalid input.
                if (fragmentView.proceed.operationAllowed)
                    (context as? LoginWithCodeWorkflow)?.doActionNext()
                true
            }
            else false
        }
        
        fragmentView.proceed.setOnClickOnceListener {
            (context as? LoginWithCodeWorkflow)?.doActionNext()
        }
        
        if (!locked) {
            fragmentView.passwordInput.requestFocus()
        }
    }
    
    override fun onResume() {
        super.onResume()
        locked = locked // simply apply a state to UI
        // Refreshes hint and button for the current text without reporting a user change.
        validatePassword(false)
    }
    
    /**
     * Created with the fragment, so the text watcher posts the same instance each time and
     * removeCallbacks can find it.
     */
    private val validatePasswordTask = Runnable {
        validatePassword(true)
    }
    
    private fun validatePassword(wasChanged: Boolean) {
        // If the view is gone when a posted check runs, returning here avoids reading the cleared
        // binding through its non-null assertion.
        if (null == view) return
        
        val password = fragmentView.passwordInput.getText().toString()
        
        // Rules are tested in this order, so only the first failure shows: "abc" reports the
        // lower/upper hint rather than too short, while "Ab1" reports too short.
        if (password.isEmpty()) {
            showPrompt()
        }
        else if (password.length > 16) {
            showPasswordHint(R.drawable.create_password_bad4,
                R.string.login_create_password_too_long)
        }
        else if (!regexLowerLetters.containsMatchIn(password)) {
            showPasswordHint(R.drawable.create_password_bad2,
                R.string.login_create_password_lower_and_upper)
        }
        else if (!regexUpperLetters.containsMatchIn(password)) {
            showPasswordHint(R.drawable.create_password_bad2,
                R.string.login_create_password_lower_and_upper)
        }
        else if (!regexNumbers.containsMatchIn(password)) {
            showPasswordHint(R.drawable.create_password_bad3,
                R.string.login_create_password_no_numbers)
        }
        else if (password.length < 8) {
            showPasswordHint(R.drawable.create_password_bad1,
                R.string.login_create_password_too_short)
        }
        else {
            showPasswordHint(R.drawable.create_password_good,
                R.string.login_create_password_ok)
        }
        
        // The button follows isValidPassword rather than the hint branch, though both apply the
        // same rules.
        fragmentView.proceed.operationAllowed = isValidPassword(password)
        
        (context as? LoginWithCodeWorkflow)?.doStateUpdate(wasChanged)
    }
    
    /**
     * Prompt and hint share the space: each helper shows one and hides the other.
     */
    private fun showPrompt() {
        fragmentView.createPasswordPrompt.visibility = View.VISIBLE
        fragmentView.badPasswordHint.visibility = View.GONE
    }
    
    private fun showPasswordHint(icon: Int, message: Int) {
        fragmentView.createPasswordPrompt.visibility = View.GONE
        fragmentView.badPasswordHint.visibility = View.VISIBLE
        fragmentView.passwordHintIcon.setImageResource(icon)
        fragmentView.passwordHintMessage.setText(message)
    }
}
