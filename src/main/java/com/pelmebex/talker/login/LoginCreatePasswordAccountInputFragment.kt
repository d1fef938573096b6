/*
 * Shows the account-entry step of a login flow: the proceed button is allowed only for non-blank
 * input, and text changes, editor actions and taps go to the host when it is a
 * LoginWithCodeWorkflow. The host reads account and sets locked, which disables input and marks
 * the button busy. A workflow type from a LoginWorkflow host selects the prompt texts, the help
 * metric and whether the create-password option is shown.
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
import com.pelmebex.talker.databinding.FragmentLoginCreatePasswordAccountInputBinding

import ellevio.config
import ellevio.singletons.Metrica
import ellevio.utils.openUrlWithBrowser
import ellevio.utils.setOnClickOnceListener

class LoginCreatePasswordAccountInputFragment : Fragment() {
    private var _fragmentView: FragmentLoginCreatePasswordAccountInputBinding? = null
    private val fragmentView get() = _fragmentView!!
    
    /**
     * The value is kept even without a view; onResume reassigns it so the UI picks it up once the
     * view exists.
     */
    var locked: Boolean = false
        set(value) {
            field = value
            if (view == null) return
            
            fragmentView.accountInput.isEnabled = !value
            fragmentView.proceed.isWorking = value
        }
    
    /**
     * Empty string when no view exists, so callers never touch the released binding.
     */
    val account: String get() =
        if (view != null) fragmentView.accountInput.text.toString()
        else ""
    
    /**
     * Must be called only while the view exists, because the binding is read through a non-null
     * assertion.
     */
    fun showCredenitalsAssistance() {
        fragmentView.credentialsAssistance.visibility = View.VISIBLE
    }
    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _fragmentView = FragmentLoginCreatePasswordAccountInputBinding.inflate(inflater, container, false)
        return _fragmentView?.root
    }
    
    override fun onDestroyView() {
        _fragmentView = null
        super.onDestroyView()
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Falls back to type 2 when the host is not a LoginWorkflow.
        val workflowType = (context as? LoginWorkflow)?.type ?: 2
        
        if (workflowType == 3) {
            fragmentView.createPasswordSeparator.visibility = View.GONE
            fragmentView.createPassword.visibility = View.GONE
        }
        
        fragmentView.accountInput.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every keystroke re-evaluates the button and tells the host the state changed by
                // user input (true), unlike the false sent from onResume.
                updateProceedState()
                
                (context as? LoginWithCodeWorkflow)?.doStateUpdate(true)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        
        // Any action id with a nonzero low byte moves to the next step and consumes the event;
        // otherwise false lets default handling run.
        fragmentView.accountInput.setOnEditorActionListener { _, actionId, _ ->
            if (0 != (actionId and 0xFF)) {
                (context as? LoginWithCodeWorkflow)?.doActionNext()
                true
            }
            else false
        }
        
        if (workflowType == 2) {
            fragmentView.prompt.setText(R.string.login_page_recovery_password_prompt)
            fragmentView.proceed.setText(R.string.login_pincode_send)
        }
        else {
            fragmentView.prompt.setText(R.string.login_page_create_password_prompt)
            fragmentView.proceed.setText(R.string.action_continue)
        }
        // Run once here so the button matches text already present, such as restored input, before
        // any keystroke.
        updateProceedState()
        fragmentView.proceed.setOnClickOnceListener {
            (context as? LoginWithCodeWorkflow)?.doActionNext()
        }
        
        run {
            val server = config.server
            
            fragmentView.credentialsHint.setOnClickOnceListener {
                Metrica.reportEvent(Metrica.Events.LOGIN_HELP)
                openUrlWithBrowser(requireActivity(), server.websiteLinks.LOGIN_CREDENTIALS_ISSUE)
            }
            
            fragmentView.credentialsAssistance.setOnClickOnceListener {
                openUrlWithBrowser(requireActivity(), server.websiteLinks.LOGIN_CREDENTIALS_HELP)
                // Type 2 reports the code-help event, any other type the reset-help event.
                if (workflowType == 2)
                    Metrica.reportEvent(Metrica.Events.LOGIN_ERROR_CODE_HELP)
                else
                    Metrica.reportEvent(Metrica.Events.LOGIN_ERROR_RESET_HELP)
            }
            
            fragmentView.createPassword.setOnClickOnceListener {
                (context as? LoginWithCodeWorkflow)?.doPasswordCreate()
            }
        }
        
        if (!locked) {
            fragmentView.accountInput.requestFocus()
        }
    }
    
    private fun updateProceedState() {
        // Blank input counts as empty: "   " keeps the button disallowed.
        fragmentView.proceed.operationAllowed = account.isNotBlank()
    }
    
    override fun onResume() {
        super.onResume()
        locked = locked // simply apply a state to UI
        (context as? LoginWithCodeWorkflow)?.doStateUpdate(false)
    }
}
