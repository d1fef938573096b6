/*
 * Runs the single sign-on login screen. Once the view exists, it asks the login flow's auth object
 * for SSO providers and shows a pick list, skipping the list when there is exactly one. It then
 * starts an SSO session, loads the returned URL in an embedded WebView and waits for tokens. Async
 * callbacks may arrive after onDestroyView, so they go through the nullable binding. menuProvider
 * keeps the session URL so the overflow menu can reopen it in a browser. getProviders hides that
 * menu, startSso shows it, and onDone hides it, resets auth and moves on to SIP selection; every
 * async error goes to onError.
 */
package com.pelmebex.talker.login.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentLogin2BySsoBinding
import com.pelmebex.talker.login.LoginFragmentType
import ellevio.config.BuildType
import ellevio.mango.Auth.MangoAuthApi
import ellevio.sentry.actions.SentryLogin
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.openUrlWithBrowser

class BySso: LoginFragment() {

    /**
     * Set only between onCreateView and onDestroyView; callbacks check this nullable field, while
     * the non-null accessor below throws if used outside that window.
     */
    private var _fragmentView: FragmentLogin2BySsoBinding? = null
    private val fragmentView: FragmentLogin2BySsoBinding get() = _fragmentView!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _fragmentView = FragmentLogin2BySsoBinding.inflate(inflater, container, false)
        return _fragmentView?.root
    }

    override fun onDestroyView() {
        _fragmentView = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Posting runs the provider request in a later main-thread message, after onViewCreated
        // has returned.
        _fragmentView?.list?.post(Runnable { getProviders() })
        _fragmentView?.container?.adjustSystemInsets(false, false, true,
            false, false, false)
    }

    override val title = R.string.login_select_sso_provider
    override val type = LoginFragmentType.LOGIN_BY_SSO

    fun getProviders() {
        // Disable home navigation while the providers are loading.
        val appCompatActivity = activity as? AppCompatActivity?
        appCompatActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // Remove menu
        menuProvider.hide()

        // Show loading providers...
        with (fragmentView) {
            list.visibility = View.GONE
            loadingIndicator.setProgress(0.7f, false)
            loadingIndicator.visibility = View.VISIBLE
            loadingInfo.setText(R.string.login_select_sso_get_providers)
            loadingInfo.visibility = View.VISIBLE
            container.visibility = View.VISIBLE
            webView.visibility = View.GONE
        }

        // If the fragment is detached or auth is missing, nothing is requested and the loading
        // state stays on screen; an empty provider list makes require throw inside the callback.
        loginFlow?.loginAuth?.checkSSO(
            onError = ::onError,
            callback = { providers ->
                // Providers found, enable home navigation again.
                (activity as? AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

                require(providers.isNotEmpty())
                showPickProvider(providers)
            }
        )
    }

    private fun showPickProvider(providers: List<MangoAuthApi.SsoProviders.Response.SsoProvider>) {
        if (_fragmentView == null) return // Just to be sure.
        // With exactly one provider there is nothing to choose, so the session starts at once.
        if (providers.size == 1) {
            startSso(providers.first())
        } else {
            fragmentView.list.adapter =
                ArrayAdapter(fragmentView.list.context, R.layout.fragment_login_select_sip_item,
                    providers.map { it.provider_name })
            // Position indexes providers directly because the adapter rows come from providers.map
            // in the same order.
            fragmentView.list.setOnItemClickListener { _, _, position, _ ->
                startSso(providers[position])
            }

            fragmentView.loadingIndicator.visibility = View.GONE
            fragmentView.loadingInfo.visibility = View.GONE
            fragmentView.list.visibility = View.VISIBLE

            fragmentView.container.visibility = View.VISIBLE
            fragmentView.webView.visibility = View.GONE
        }
    }

    private fun startSso(provider: MangoAuthApi.SsoProviders.Response.SsoProvider) {
        // Without an auth object the screen is left unchanged and no session starts.
        val loginAuth = loginFlow?.loginAuth ?: return

        // Show loading session...
        with (fragmentView) {
            list.visibility = View.GONE
            loadingIndicator.setProgress(0.7f, false)
            loadingIndicator.visibility = View.VISIBLE
            loadingInfo.setText(R.string.login_select_sso_session)
            loadingInfo.visibility = View.VISIBLE
            container.visibility = View.VISIBLE
            webView.visibility = View.GONE
        }

        // The non-local return exits the whole callback if the view is gone, so the menu is not
        // shown and tokens are not requested either.
        loginAuth.startSso(provider.provider_id, ::onError) { url, ssoSessionUid ->
            with (_fragmentView ?: return@startSso) {
                loadingInfo.setText(R.string.login_select_sso_token)

                container.visibility = View.GONE
                val webView = fragmentView.webView
                // Clears cache, history and form data left by an earlier attempt before the new
                // page loads.
                cleanupWebView()
                webView.webChromeClient = object : WebChromeClient() {
                    // Fires when page script calls window.close; the page is then hidden in favor
                    // of the loading container.
                    override fun onCloseWindow(window: WebView?) {
                        // JavaScript wants to close the window.
                        finishWebView()
                        super.onCloseWindow(window)
                    }
                }
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        // Any finished page whose URL contains "/auth-response" ends the web step;
                        // the tokens themselves arrive through getSsoTokens, not from the page.
                        if (url?.contains("/auth-response") == true) {
                            finishWebView()
                        }
                        super.onPageFinished(view, url)
                    }
                }
                webView.settings.javaScriptEnabled = true
                webView.settings.javaScriptCanOpenWindowsAutomatically = true
                webView.settings.domStorageEnabled = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    webView.settings.safeBrowsingEnabled = true
                }
                webView.visibility = View.VISIBLE
                webView.loadUrl(url)
            }
            // Stores the URL so the overflow item can open the same session in an external
            // browser.
            menuProvider.show(url)

            // Wait for the SSO tokens
            if (BuildType.devFeatures.login.debugSSO && provider.provider_name.contains("broken provider")) {
                loginFlow?.loginAuth?.getSsoTokens(
                    ssoSessionUid = "ssoSessionUid",
                    onError = ::onError,
                    onNewToken = ::onDone
                )
            } else {
                loginFlow?.loginAuth?.getSsoTokens(
                    ssoSessionUid = ssoSessionUid,
                    onError = ::onError,
                    onNewToken = ::onDone
                )
            }
        }
    }

    private fun cleanupWebView() {
        val webView = _fragmentView?.webView ?: return
        // LOAD_NO_CACHE stops the web view from reading cached responses; clearCache(true) also
        // deletes cached files on disk.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE;
        webView.clearCache(true)
        webView.clearHistory()
        webView.clearFormData()
        webView.settings.savePassword = false
        webView.settings.saveFormData = false
    }

    /**
     * Only swaps visibility back to the loading container; the page keeps loading and the token
     * wait continues.
     */
    fun finishWebView() {
        with (_fragmentView ?: return) {
            webView.visibility = View.GONE
            container.visibility = View.VISIBLE
        }
    }

    /**
     * url stays empty until show() is called, and the browser item does nothing while it is empty.
     */
    private val menuProvider =
        object: MenuProvider {
            private var url: String = ""

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menu.clear()
                // String resource ids double as item ids so onMenuItemSelected can match on them;
                // order NONE (0) puts this item before the complaint item at order 1.
                menu.add(Menu.NONE, R.string.login2_sign_in_by_sso_web, Menu.NONE, R.string.login2_sign_in_by_sso_web).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                menu.add(Menu.NONE, R.string.complain_title, 1, R.string.complain_title).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.string.complain_title -> {
                        loginFlow?.onSendReport("SSO IdP\n")
                    }
                    R.string.login2_sign_in_by_sso_web -> {
                        if (url.isNotEmpty() && _fragmentView != null) {
                            SentryLogin.active()?.ssoOpenBrowser()
                            openUrlWithBrowser(fragmentView.webView.context, url)
                            finishWebView()
                        }
                    }
                }
                // Every selection is reported as handled, including ids matched by neither branch.
                return true
            }
            fun show(url: String) {
                this.url = url
                // Passing the fragment as lifecycle owner makes the activity drop this provider
                // when the fragment is destroyed, even if hide() is never called.
                activity?.addMenuProvider(this, this@BySso)
            }
            fun hide() {
                activity?.removeMenuProvider(this)
            }
        }

    /**
     * Runs when a token arrives: it removes the menu, ends the SSO login action in Sentry, resets
     * the auth object and switches the flow to SIP selection.
     */
    fun onDone(productId: String?) {
        menuProvider.hide()
        SentryLogin.active()?.endLoginWithSSO()
        loginFlow?.loginAuth?.reset()
        loginFlow?.showSelectSip()
    }

    fun onError(e: Throwable) {
        loginFlow?.showError(e)
    }
}
