/*
 * Holds a single process-wide set of preference groups, each built from the context passed to the
 * first initialization. initInstance must run before getInstance, or getInstance throws. The two
 * migrate methods read legacy values from the default shared preferences through the private
 * ToggleMigration reader and copy them into the serverToggles and ui groups.
 */
package ellevio

import android.content.Context
import kotlinx.serialization.Serializable
import ellevio.config.AppPreferences
import ellevio.config.BuildType
import ellevio.config.Preferences
import ellevio.config.RuntimePreferences
import ellevio.config.ServerApiPreferences
import ellevio.config.ServerTogglesPreferences
import ellevio.config.SharedPreferenceNames
import ellevio.config.UiPreferences
import ellevio.serialization.json
import ellevio.singletons.Log
import ellevio.utils.getNameTag

/**
 * Application configuration containing various preference categories.
 */
class Konfiguration private constructor(context: Context) {

    /** server api preferences */
    val server = ServerApiPreferences(context)

    /** app settings are persisted here */
    val app = AppPreferences(context)

    /** UI related state is persisted here */
    val ui = UiPreferences(context)

    /** runtime state */
    val runtime = RuntimePreferences(context)

    /** server side feature toggles */
    val serverToggles = ServerTogglesPreferences(context)

    /** True while the stored app version is older than this build, until the upgrade steps store it. */
    val firstRunAfterUpdate: Boolean
        get() = BuildType.isBuildLater(BuildType.getPreviousVersion(true), BuildType.currentVersion)

    /**
     * Clears four groups; the server API group is left as it is.
     */
    fun eraseAll() {
        app.eraseAll()
        ui.eraseAll()
        runtime.eraseAll()
        serverToggles.eraseAll()
    }

    /** Copies the legacy feature toggles into [serverToggles]; errors are logged. */
    fun migrateToggles(context: Context) {
        try {
            val toggles = ToggleMigration(context)
            val state = toggles.productIdFeaturesState
            serverToggles.sipKeepAliveByUser = state.sipKeepAliveByUser
            serverToggles.sipShowTCP = state.sipShowTCP
            // Maps the legacy enum by its name. valueOf throws IllegalArgumentException for a name
            // the new enum lacks; the catch below then logs it, and the two fields above stay
            // written.
            serverToggles.rateApp = ServerTogglesPreferences.FeatureState.valueOf(state.rateApp.name)
        } catch (e: Throwable) {
            Log.e(getNameTag(this::class), e)
        }
    }

    /** Copies the legacy UI related values into [ui]; errors are logged. */
    fun migrateUI(context: Context) {
        try {
            val toggles = ToggleMigration(context)
            // Each assignment persists at once, so a failure partway leaves the earlier values
            // copied.
            ui.registrationTimestamp = toggles.registrationTimestamp
            ui.succeededCalls = toggles.succeededCalls
            ui.requestOverlayPermissionCount = toggles.requestOverlayPermissionCount
        } catch (e: Throwable) {
            Log.e(getNameTag(this::class), e)
        }
    }

    /**
     * Reads the DEFAULT preference file, where the legacy keys live, rather than any of the new
     * groups.
     */
    private class ToggleMigration(context: Context) : Preferences(context, SharedPreferenceNames.DEFAULT) {
        private var productIdFeaturesStateValue: String? by OptStringPreference()
        var registrationTimestamp: Long by LongPreference(0)
        var succeededCalls: Long by LongPreference(0)
        var requestOverlayPermissionCount: Int by IntPreference(0)

        /**
         * Returns all defaults when the stored string is null, empty, fails to decode, or decodes
         * to JSON null. Otherwise it returns the decoded object.
         */
        val productIdFeaturesState: ProductIdFeaturesState
            get() {
                var state = ProductIdFeaturesState()
                productIdFeaturesStateValue?.let {
                    if (it.isNotEmpty()) {
                        val decoded = try {
                            json.decodeFromString<ProductIdFeaturesState?>(it)
                        } catch (e: Exception) {
                            Log.w(ProductIdFeaturesState::class.java.name, e)
                            BuildType.devFeatures.logs.showValidationExceptions
                            null
                        }
                        decoded?.let { stateValue ->
                            state = stateValue
                        }
                    }
                }
                return state
            }

        /**
         * Every field has a default, so stored JSON missing a key still decodes with that default.
         */
        @Serializable
        data class ProductIdFeaturesState(
            val mangoOpusOnly: Boolean = false,
            val codecsByUser: Boolean = false,
            val sipKeepAliveByUser: Boolean = false,
            val sipShowTCP: Boolean = false,
            val rateApp: FeatureState = FeatureState.OFF,
        ) {
            @Serializable
            enum class FeatureState {
                OFF, ON, APPLIED
            }

        }
    }

    companion object {
        @Volatile
        private var instance: Konfiguration? = null

        fun initInstance(context: Context) = instance ?: synchronized(this) {
            instance ?: Konfiguration(context).also { instance = it }
        }

        /**
         * The lock only re-reads the field. If initInstance never ran, `!!` throws
         * NullPointerException.
         */
        fun getInstance(): Konfiguration {
            return instance ?: synchronized(this) {
                instance!!
            }
        }

    }
}
