/*
 * Lets the user view and edit the server endpoints the app talks to, then writes them back into
 * the shared serverApi object on leaving. At start the fields are filled from serverApi's current
 * values, and asKnownConfig swaps in the prod, pres or dev preset when every field agrees, so that
 * preset's name is shown. Each edit hands validate to uiHandler.postDebounced with a 100 ms delay;
 * validate derives the SIP IP from the proxy, rebuilds a config from the fields and updates the
 * shown name. Picking a preset from the popup refills all fields. Leaving by back or the home
 * arrow runs saveState, which copies the validated values into serverApi and removes
 * mtalker_config.json from internal storage when it exists.
 */
package com.pelmebex.talker.login

import android.os.Bundle
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityEditEnvironmentBinding
import java.io.File
import ellevio.BaseUriConfig
import ellevio.singletons.Paths
import ellevio.utils.postDebounced
import ellevio.utils.safeDelete
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.setWindowStatusBarColor
import ellevio.utils.uiHandler

class EditEnvironment : AppCompatActivity() {
	companion object {
		/**
		 * Starts the screen with no extras; it reads everything it shows from serverApi.
		 */
		fun show(activity: AppCompatActivity) {
			activity.startActivity(Intent(activity, EditEnvironment::class.java))
		}
	}

	private lateinit var binding: ActivityEditEnvironmentBinding
	/**
	 * Stays false here, so onCreate hides the SIP IP label and field, yet validate still fills
	 * that hidden field.
	 */
	private var showDebugViews = false
	private val serverApi = ellevio.serverApi

	/**
	 * One shared instance, so every text change hands the same Runnable to postDebounced.
	 */
	private val validateTask = Runnable {
		validate()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = ActivityEditEnvironmentBinding.inflate(layoutInflater)
		setContentView(binding.root)
		setSupportActionBar(binding.toolbar)
		supportActionBar?.title = "Среда"

		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		this.setWindowStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))

		binding.labelSipIp.visibility = if (showDebugViews) View.VISIBLE else View.GONE
		binding.editSipIp.visibility = if (showDebugViews) View.VISIBLE else View.GONE

		// A single watcher serves all ten fields; only afterTextChanged acts, so typing and the
		// setText calls of showConfiguration both lead to validate.
		val textAfterChanged = object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
			override fun afterTextChanged(s: Editable) {
				uiHandler.postDebounced(validateTask, 100L)
			}
		}

		binding.editAuth.addTextChangedListener(textAfterChanged)
		binding.editApi.addTextChangedListener(textAfterChanged)
		binding.editFiles.addTextChangedListener(textAfterChanged)
		binding.editSip.addTextChangedListener(textAfterChanged)
		binding.editSipIp.addTextChangedListener(textAfterChanged)
		binding.editVcs.addTextChangedListener(textAfterChanged)
		binding.editVcsLink.addTextChangedListener(textAfterChanged)
		binding.editVPBX.addTextChangedListener(textAfterChanged)
		binding.editAB.addTextChangedListener(textAfterChanged)
		binding.editSipAccount.addTextChangedListener(textAfterChanged)

		// The NAME passed in is kept only when asKnownConfig finds no matching preset; on a match
		// the preset's own name is shown instead.
		showConfiguration(
			asKnownConfig(BaseUriConfig(
			serverApi.NAME,
			serverApi.OVERRIDE_SIP_ACCOUNT,
			serverApi.MANGO_AUTH_BASE,
			serverApi.URI_API_BASE,
			serverApi.URI_FILES_BASE,
			serverApi.SIP_PROXY,
			serverApi.SIP_PROXY_IP,
			serverApi.MANGO_SUVCS_BASE,
			serverApi.MANGO_VCS_LINK_PREFIX,
			serverApi.MANGO_CALLBACK_BASE,
			serverApi.MANGO_AB_BASE,
		)))

		// Selecting an entry refills the fields, and the watchers then run validate, which may
		// overwrite the button text with the name of the config it rebuilds. A title matching no
		// preset returns false.
		binding.selectServer.setOnClickOnceListener {
			val popupMenu = PopupMenu(this, binding.selectServer)
			popupMenu.menu.add(BaseUriConfig.PROD_CONFIG.NAME)
			popupMenu.menu.add(BaseUriConfig.PRES_CONFIG.NAME)
			popupMenu.menu.add(BaseUriConfig.DEV_CONFIG.NAME)

			popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
				override fun onMenuItemClick(item: MenuItem): Boolean {
					when (item.title) {
						BaseUriConfig.PROD_CONFIG.NAME -> {
							binding.selectServer.text = item.title
							showConfiguration(BaseUriConfig.PROD_CONFIG)
							return true

						}
						BaseUriConfig.PRES_CONFIG.NAME -> {
							binding.selectServer.text = item.title
							showConfiguration(BaseUriConfig.PRES_CONFIG)
							return true
						}
						BaseUriConfig.DEV_CONFIG.NAME -> {
							binding.selectServer.text = item.title
							showConfiguration(BaseUriConfig.DEV_CONFIG)
							return true
						}
					}
					return false
				}
			})

			popupMenu.show()
		}
	}

	/**
	 * NAME is not compared, so a config with another label but identical endpoints and SIP account
	 * still counts as the preset.
	 */
	private fun isSame(config: BaseUriConfig, other: BaseUriConfig): Boolean =
		config.MANGO_AUTH_BASE == other.MANGO_AUTH_BASE &&
		config.URI_API_BASE == other.URI_API_BASE &&
		config.URI_FILES_BASE == other.URI_FILES_BASE &&
		config.SIP_PROXY == other.SIP_PROXY &&
		config.SIP_PROXY_IP == other.SIP_PROXY_IP &&
		config.MANGO_SUVCS_BASE == other.MANGO_SUVCS_BASE &&
		config.MANGO_VCS_LINK_PREFIX == other.MANGO_VCS_LINK_PREFIX &&
		config.MANGO_CALLBACK_BASE == other.MANGO_CALLBACK_BASE &&
		config.MANGO_AB_BASE == other.MANGO_AB_BASE &&
		config.OVERRIDE_SIP_ACCOUNT == other.OVERRIDE_SIP_ACCOUNT

	/**
	 * URI_API_BASE picks the one candidate preset, then isSame checks every field. For example, a
	 * config with the prod API base but a different SIP proxy is returned unchanged. If two
	 * presets shared an API base, only the first matching branch would be checked.
	 */
	private fun asKnownConfig(config: BaseUriConfig): BaseUriConfig {
		return when(config.URI_API_BASE) {
			BaseUriConfig.PROD_CONFIG.URI_API_BASE -> {
				if (isSame(config, BaseUriConfig.PROD_CONFIG)) {
					BaseUriConfig.PROD_CONFIG
				} else config
			}
			BaseUriConfig.PRES_CONFIG.URI_API_BASE -> {
				if (isSame(config, BaseUriConfig.PRES_CONFIG)) {
					BaseUriConfig.PRES_CONFIG
				} else config
			}
			BaseUriConfig.DEV_CONFIG.URI_API_BASE -> {
				if (isSame(config, BaseUriConfig.DEV_CONFIG)) {
					BaseUriConfig.DEV_CONFIG
				} else config
			}

			else -> config
		}
	}

	/**
	 * Each setText fires the shared watcher, so validate runs after a refill.
	 */
	fun showConfiguration(config: BaseUriConfig) {
		binding.selectServer.text = config.NAME
		binding.editAuth.setText(config.MANGO_AUTH_BASE)
		binding.editApi.setText(config.URI_API_BASE)
		binding.editFiles.setText(config.URI_FILES_BASE)
		binding.editSip.setText(config.SIP_PROXY)
		binding.editSipIp.setText(config.SIP_PROXY_IP)
		binding.editVcs.setText(config.MANGO_SUVCS_BASE)
		binding.editVcsLink.setText(config.MANGO_VCS_LINK_PREFIX)
		binding.editVPBX.setText(config.MANGO_CALLBACK_BASE)
		binding.editAB.setText(config.MANGO_AB_BASE)
		binding.editSipAccount.setText(config.OVERRIDE_SIP_ACCOUNT)
	}

	private fun validate(): BaseUriConfig {
		// Known SIP proxies get their fixed IP, any other proxy is used as its own address
		val sipIp = when(binding.editSip.text.toString()) {
			BaseUriConfig.PROD_CONFIG.SIP_PROXY -> BaseUriConfig.PROD_CONFIG.SIP_PROXY_IP
			BaseUriConfig.PRES_CONFIG.SIP_PROXY  -> BaseUriConfig.PRES_CONFIG.SIP_PROXY_IP
			BaseUriConfig.DEV_CONFIG.SIP_PROXY -> BaseUriConfig.DEV_CONFIG.SIP_PROXY_IP
			else -> binding.editSip.text.toString()
		}
		// setText would fire the watcher again and schedule another validate. With this check, the
		// second pass finds the field already equal and stops.
		if (binding.editSipIp.text.toString() != sipIp) binding.editSipIp.setText(sipIp)
		// The rebuilt config is first named CUSTOM_CONFIG. If every field equals DEV_CONFIG,
		// DEV_CONFIG itself is returned and the button shows its name. Changing one character in
		// any field leaves the custom name.
		return asKnownConfig(BaseUriConfig(
			NAME = BaseUriConfig.CUSTOM_CONFIG.NAME,
			OVERRIDE_SIP_ACCOUNT =  binding.editSipAccount.text.toString(),
			MANGO_AUTH_BASE = binding.editAuth.text.toString(),
			URI_API_BASE = binding.editApi.text.toString(),
			URI_FILES_BASE = binding.editFiles.text.toString(),
			SIP_PROXY = binding.editSip.text.toString(),
			SIP_PROXY_IP = binding.editSipIp.text.toString(),
			MANGO_SUVCS_BASE = binding.editVcs.text.toString(),
			MANGO_VCS_LINK_PREFIX = binding.editVcsLink.text.toString(),
			MANGO_CALLBACK_BASE = binding.editVPBX.text.toString(),
			MANGO_AB_BASE = binding.editAB.text.toString(),
		)).apply {
			binding.selectServer.text = NAME
		}
	}

	/**
	 * validate runs synchronously, so the saved values include the derived SIP IP even when a
	 * delayed validate has not yet run.
	 */
	private fun saveState() {
		val config = validate()

		serverApi.NAME = config.NAME
		serverApi.OVERRIDE_SIP_ACCOUNT = config.OVERRIDE_SIP_ACCOUNT
		serverApi.MANGO_AUTH_BASE = config.MANGO_AUTH_BASE
		serverApi.MANGO_SUVCS_BASE = config.MANGO_SUVCS_BASE
		serverApi.MANGO_VCS_LINK_PREFIX = config.MANGO_VCS_LINK_PREFIX
		serverApi.MANGO_CALLBACK_BASE = config.MANGO_CALLBACK_BASE
		serverApi.MANGO_AB_BASE = config.MANGO_AB_BASE
		serverApi.URI_API_BASE = config.URI_API_BASE
		serverApi.URI_FILES_BASE = config.URI_FILES_BASE
		serverApi.SIP_PROXY = config.SIP_PROXY
		serverApi.SIP_PROXY_IP = config.SIP_PROXY_IP

		// After the new values are in serverApi, the stored config file is removed when present.
		val prefsFile = File(Paths.DIR_INTERNAL_STORAGE, "mtalker_config.json")
		if (prefsFile.exists()) {
			safeDelete(prefsFile)
		}
	}

	/**
	 * Back saves before closing, so any exit by this path applies the edits.
	 */
	override fun onBackPressed() {
		saveState()
		finish()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			// The toolbar up arrow takes the same save-then-finish path as back.
			android.R.id.home -> {
				saveState()
				finish()
				return true
			}
		}
		return super.onOptionsItemSelected(item)
	}
}
