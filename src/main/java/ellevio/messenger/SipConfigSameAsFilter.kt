/*
 * Predicate object accepting connection configs that isSame reports as matching the captured
 * testConfig.
 */
package ellevio.messenger

internal class SipConfigSameAsFilter(private val testConfig: AppSettings.ConnectionConfig)
    : Function1<AppSettings.ConnectionConfig, Boolean> {
    override fun invoke(config: AppSettings.ConnectionConfig): Boolean = config.isSame(testConfig)
}
