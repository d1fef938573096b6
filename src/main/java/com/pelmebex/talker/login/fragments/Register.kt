/*
 * Shows a loading indicator and, as soon as the view is created, registers with the SIP pair held
 * in loginFlow.model.sip. On success it moves to the messenger; on failure it shows the error.
 */
package com.pelmebex.talker.login.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentLogin2RegisterBinding
import com.pelmebex.talker.login.LoginFragmentType

class Register() : LoginFragment() {

    override val type = LoginFragmentType.REGISTER
    override val title = R.string.sign_entering

    private var _fragmentView: FragmentLogin2RegisterBinding? = null
    /**
     * Throws IllegalStateException if read outside the span from onCreateView to onDestroyView.
     */
    private val fragmentView get() = checkNotNull(_fragmentView)


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _fragmentView = FragmentLogin2RegisterBinding.inflate(inflater, container, false)
        return fragmentView.root
    }


    override fun onDestroyView() {
        _fragmentView = null
        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fragmentView.loadingIndicator.setProgress(.7f, false)

        val loginFlow = loginFlow ?: return
        // With no flow or no chosen pair, the indicator stays up and no registration is sent.
        val sip = loginFlow.model.sip ?: return
        loginFlow.loginAuth.register(sip.first, sip.second, ::onError) { onDone() }
    }


    fun onDone() {
        loginFlow?.showMessenger()
    }


    private fun onError(error: Throwable) {
        // Passes the error's toString as the message shown alongside it.
        loginFlow?.showError(error, error.toString())
    }
}
