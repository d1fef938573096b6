/*
 * An Android screen that edits the server endpoint settings stored in ellevio.serverApi. onCreate
 * reads the stored values and swaps in the matching preset when every field equals one. It then
 * fills the text fields, and picking PROD, PRES or DEV from the popup overwrites all fields with
 * that preset. Each edit schedules validate(), which derives the SIP proxy IP, rebuilds a config
 * from the fields and shows either the preset name or the custom name. Leaving by back or home
 * runs saveState(), which writes the validated config through applyConfig and removes
 * mtalker_config.json if present.
 */
package com.pelmebex.talker.login.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import com.pelmebex.talker.databinding.ActivityEditEnvironmentBinding
import java.io.File
import ellevio.BaseUriConfig
import ellevio.config.ServerApiPreferences
import ellevio.sentry.SentryHub
import ellevio.sentry.actions.SentryLogin
import ellevio.singletons.Paths
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.configureBackNavigation
import ellevio.utils.postDebounced
import ellevio.utils.safeDelete
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.uiHandler

class EditEnvironmentActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEditEnvironmentBinding
    /**
     * Taken once when the activity is constructed and only read, in onCreate. Saving goes through
     * applyConfig, which writes ellevio.serverApi directly.
     */
    private val serverApi: ServerApiPreferences = ellevio.serverApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditEnvironmentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adjustActivityInsets(
            statusBarStyle = StatusStyle.light,
            horizontalBound = binding.scrollView,
            topBound = binding.toolbar,
            bottomBound = binding.contentFrame,
            navigationBarStyle = NavigationStyle.light
        )

        // Saving before finishing means leaving by back applies whatever is in the fields,
        // including edits whose validation is still pending.
        binding.toolbar.configureBackNavigation(this, object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                saveState()
                finish()
            }
        })

        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {
                // Every watched field posts the same validateTask through postDebounced with 100.
                // A run of changes, such as showConfiguration setting ten fields in a row,
                // therefore leads to validation on the UI handler rather than inside the watcher.
                uiHandler.postDebounced(validateTask, 100)
            }
        }

        // One watcher is shared by these ten fields. selectServer is not watched, so validate and
        // the popup can set its text without scheduling another validation.
        binding.editAuth.addTextChangedListener(textWatcher)
        binding.editApi.addTextChangedListener(textWatcher)
        binding.editFiles.addTextChangedListener(textWatcher)
        binding.editSip.addTextChangedListener(textWatcher)
        binding.editSipIp.addTextChangedListener(textWatcher)
        binding.editVPBX.addTextChangedListener(textWatcher)
        binding.editAB.addTextChangedListener(textWatcher)
        binding.editSipAccount.addTextChangedListener(textWatcher)
        binding.editVkSuvks.addTextChangedListener(textWatcher)
        binding.editMangoLK.addTextChangedListener(textWatcher)

        // The stored preferences are rebuilt into a config so asKnownConfig can replace them with
        // a preset object. If all endpoint fields match PROD, for example, the selector shows
        // PROD_CONFIG.NAME rather than the stored NAME.
        showConfiguration(asKnownConfig(
            BaseUriConfig(
                NAME = serverApi.NAME,
                OVERRIDE_SIP_ACCOUNT = serverApi.OVERRIDE_SIP_ACCOUNT,
                MANGO_AUTH_BASE = serverApi.MANGO_AUTH_BASE,
                URI_API_BASE = serverApi.URI_API_BASE,
                URI_FILES_BASE = serverApi.URI_FILES_BASE,
                SIP_PROXY = serverApi.SIP_PROXY,
                SIP_PROXY_IP = serverApi.SIP_PROXY_IP,
                VK_SUVKS_BASE = serverApi.VK_SUVKS_BASE,
                MANGO_CALLBACK_BASE = serverApi.MANGO_CALLBACK_BASE,
                MANGO_AB_BASE = serverApi.MANGO_AB_BASE,
                MANGO_LK = serverApi.MANGO_LK
            )
        ))

        binding.selectServer.setOnClickOnceListener {
            val menu = PopupMenu(this, binding.selectServer)
            menu.menu.add(BaseUriConfig.PROD_CONFIG.NAME)
            menu.menu.add(BaseUriConfig.PRES_CONFIG.NAME)
            menu.menu.add(BaseUriConfig.DEV_CONFIG.NAME)
            menu.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    // Titles map back to presets by name. If two presets shared a name, the first
                    // branch would win. An unknown title returns false and leaves the fields
                    // untouched.
                    val selectedConfig = when (item.title) {
                        BaseUriConfig.PROD_CONFIG.NAME -> BaseUriConfig.PROD_CONFIG
                        BaseUriConfig.PRES_CONFIG.NAME -> BaseUriConfig.PRES_CONFIG
                        BaseUriConfig.DEV_CONFIG.NAME -> BaseUriConfig.DEV_CONFIG
                        else -> return false
                    }
                    // showConfiguration sets this same text again from NAME. The field writes that
                    // follow also trigger the watchers, so validate later recomputes the shown
                    // name.
                    binding.selectServer.setText(item.title)
                    showConfiguration(selectedConfig)
                    return true
                }
            })
            menu.show()
        }
    }

    /**
     * NAME is deliberately not compared. A config whose endpoints equal a preset counts as that
     * preset whatever it is called, for example the custom name built in validate.
     */
    private fun isSame(left: BaseUriConfig, right: BaseUriConfig): Boolean {
        return left.MANGO_AUTH_BASE == right.MANGO_AUTH_BASE &&
                left.URI_API_BASE == right.URI_API_BASE &&
                left.URI_FILES_BASE == right.URI_FILES_BASE &&
                left.SIP_PROXY == right.SIP_PROXY &&
                left.SIP_PROXY_IP == right.SIP_PROXY_IP &&
                left.VK_SUVKS_BASE == right.VK_SUVKS_BASE &&
                left.MANGO_CALLBACK_BASE == right.MANGO_CALLBACK_BASE &&
                left.MANGO_AB_BASE == right.MANGO_AB_BASE &&
                left.OVERRIDE_SIP_ACCOUNT == right.OVERRIDE_SIP_ACCOUNT &&
                left.MANGO_LK == right.MANGO_LK
    }

    // Returns the matching preset when all fields equal it, otherwise the config itself
    private fun asKnownConfig(source: BaseUriConfig): BaseUriConfig {
        // The API base only picks which preset to test, and the full isSame check decides. Because
        // when takes the first matching branch, a preset that shares an earlier preset's API base
        // is never tested.
        when (source.URI_API_BASE) {
            BaseUriConfig.PROD_CONFIG.URI_API_BASE -> {
                if (isSame(source, BaseUriConfig.PROD_CONFIG)) {
                    return BaseUriConfig.PROD_CONFIG
                }
            }
            BaseUriConfig.PRES_CONFIG.URI_API_BASE -> {
                if (isSame(source, BaseUriConfig.PRES_CONFIG)) {
                    return BaseUriConfig.PRES_CONFIG
                }
            }
            BaseUriConfig.DEV_CONFIG.URI_API_BASE -> {
                if (isSame(source, BaseUriConfig.DEV_CONFIG)) {
                    return BaseUriConfig.DEV_CONFIG
                }
            }
        }
        // With no full match the config is returned unchanged. From validate that means it keeps
        // CUSTOM_CONFIG.NAME.
        return source
    }

    /**
     * Each setText here fires the shared watcher, so a validation follows every call.
     */
    private fun showConfiguration(source: BaseUriConfig) {
        binding.selectServer.setText(source.NAME)
        binding.editAuth.setText(source.MANGO_AUTH_BASE)
        binding.editApi.setText(source.URI_API_BASE)
        binding.editFiles.setText(source.URI_FILES_BASE)
        binding.editSip.setText(source.SIP_PROXY)
        binding.editSipIp.setText(source.SIP_PROXY_IP)
        binding.editVkSuvks.setText(source.VK_SUVKS_BASE)
        binding.editVPBX.setText(source.MANGO_CALLBACK_BASE)
        binding.editAB.setText(source.MANGO_AB_BASE)
        binding.editSipAccount.setText(source.OVERRIDE_SIP_ACCOUNT)
        binding.editMangoLK.setText(source.MANGO_LK)
    }

    /**
     * Kept as one instance so every watcher call posts the same Runnable. The config validate
     * returns is discarded on this path, and only its UI updates matter.
     */
    private val validateTask = Runnable { validate() }

    private fun validate(): BaseUriConfig {
        val sipProxy = binding.editSip.text.toString()

        // A proxy hostname equal to a preset's SIP_PROXY forces that preset's SIP_PROXY_IP.
        // Otherwise the IP field is set to the proxy text itself. For example, typing a custom
        // host copies that host into editSipIp and overwrites any IP typed there earlier.
        val sipIp = if (sipProxy == BaseUriConfig.PROD_CONFIG.SIP_PROXY) {
            BaseUriConfig.PROD_CONFIG.SIP_PROXY_IP
        } else if (sipProxy == BaseUriConfig.PRES_CONFIG.SIP_PROXY) {
            BaseUriConfig.PRES_CONFIG.SIP_PROXY_IP
        } else if (sipProxy == BaseUriConfig.DEV_CONFIG.SIP_PROXY) {
            BaseUriConfig.DEV_CONFIG.SIP_PROXY_IP
        } else {
            binding.editSip.text.toString()
        }
        // The field is watched: rewriting it unchanged would schedule this validation again.
        if (binding.editSipIp.text.toString() != sipIp) binding.editSipIp.setText(sipIp)

        // The fields are read after the IP rewrite, so SIP_PROXY_IP matches what is now displayed.
        val preferences = asKnownConfig(BaseUriConfig(
            NAME = BaseUriConfig.CUSTOM_CONFIG.NAME,
            OVERRIDE_SIP_ACCOUNT = binding.editSipAccount.text.toString(),
            MANGO_AUTH_BASE = binding.editAuth.text.toString(),
            URI_API_BASE = binding.editApi.text.toString(),
            URI_FILES_BASE = binding.editFiles.text.toString(),
            SIP_PROXY = binding.editSip.text.toString(),
            SIP_PROXY_IP = binding.editSipIp.text.toString(),
            VK_SUVKS_BASE = binding.editVkSuvks.text.toString(),
            MANGO_CALLBACK_BASE = binding.editVPBX.text.toString(),
            MANGO_AB_BASE = binding.editAB.text.toString(),
            MANGO_LK = binding.editMangoLK.text.toString().removeSuffix("/")
        ))

        // This shows the preset's name when the fields match one exactly, and the custom name
        // otherwise.
        binding.selectServer.setText(preferences.NAME)
        return preferences
    }

    private fun saveState() {
        // validate runs synchronously here, so the saved config reflects the current fields even
        // if a debounced validation has not run yet.
        val preferences = validate()
        applyConfig(preferences)

        // The stored JSON config file is removed after the new preferences are written. It is
        // deleted only when it exists.
        val file = File(Paths.DIR_INTERNAL_STORAGE, "mtalker_config.json")
        if (file.exists()) {
            file.safeDelete()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button gets the same save-then-finish handling as back.
        if (item.itemId == android.R.id.home) {
            saveState()
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {

        fun show(activity: AppCompatActivity) {
            activity.startActivity(Intent(activity, EditEnvironmentActivity::class.java))
        }

        /**
         * Writes every field into the shared ellevio.serverApi preferences, then reports the new
         * name to Sentry.
         */
        fun applyConfig(selected: BaseUriConfig) {
            ellevio.serverApi.NAME = selected.NAME
            ellevio.serverApi.OVERRIDE_SIP_ACCOUNT = selected.OVERRIDE_SIP_ACCOUNT
            ellevio.serverApi.MANGO_AUTH_BASE = selected.MANGO_AUTH_BASE
            ellevio.serverApi.VK_SUVKS_BASE = selected.VK_SUVKS_BASE
            ellevio.serverApi.MANGO_CALLBACK_BASE = selected.MANGO_CALLBACK_BASE
            ellevio.serverApi.MANGO_AB_BASE = selected.MANGO_AB_BASE
            ellevio.serverApi.URI_API_BASE = selected.URI_API_BASE
            ellevio.serverApi.URI_FILES_BASE = selected.URI_FILES_BASE
            ellevio.serverApi.SIP_PROXY = selected.SIP_PROXY
            ellevio.serverApi.SIP_PROXY_IP = selected.SIP_PROXY_IP
            ellevio.serverApi.MANGO_LK = selected.MANGO_LK
            // This runs only when a login action is active: it reports the new configuration name
            // and then cancels that action.
            SentryLogin.active()?.apply {
                newConfiguration(selected.NAME)
                cancel()
            }
            // The environment is updated with the new name whether or not a login action was
            // active.
            SentryHub.setEnvironment(0, "", "", selected.NAME)
        }
    }
}
