/*
 * Groups the base addresses for one server environment into a single read-only value, and the
 * companion object supplies four ready-made instances: PROD, PRES, DEV and CUSTOM. Each instance
 * sets all eleven constructor fields by name, so code that switches environment selects one object
 * rather than juggling separate strings. The class has no logic beyond holding these values, so an
 * instance cannot change after it is built.
 */
package ellevio

/**
 * Every parameter is a read-only String with no validation, so any value is accepted, including an
 * empty one.
 */
class BaseUriConfig(val NAME: String,
                    val OVERRIDE_SIP_ACCOUNT: String,
                    val MANGO_AUTH_BASE: String,
                    val URI_API_BASE: String,
                    val URI_FILES_BASE: String,
                    /**
                     * SIP-прокси (для авторизации SIP клиента).
                     */
                    val SIP_PROXY: String,
                    val SIP_PROXY_IP: String,
                    val VK_SUVKS_BASE: String,
                    val MANGO_CALLBACK_BASE: String,
                    val MANGO_AB_BASE: String,
                    val MANGO_LK: String
) {
    companion object {
        /**
         * Its MANGO_CALLBACK_BASE has no explicit port, while the PRES and DEV instances put a
         * port before the /vpbx/v1 path.
         */
        @JvmField
        val PROD_CONFIG = BaseUriConfig(
                NAME = "PROD",
                OVERRIDE_SIP_ACCOUNT = "",
                MANGO_AUTH_BASE = "https://auth.vendor.example",
                URI_API_BASE = "https://chatapi.vendor.example",
                URI_FILES_BASE = "https://chatfs.vendor.example",
                SIP_PROXY = "mobigate.voip.example",
                SIP_PROXY_IP = "203.0.113.13",
                VK_SUVKS_BASE = "https://vks.meet.example",
                MANGO_CALLBACK_BASE = "https://clientapi.vendor.example/vpbx/v1",
                MANGO_AB_BASE = "https://ab.vendor.example",
                MANGO_LK = "https://lk.vendor.example")

        /**
         * PRES and DEV repeat the same SIP_PROXY and SIP_PROXY_IP literals, so changing one
         * instance's proxy does not change the other.
         */
        @JvmField
        val PRES_CONFIG = BaseUriConfig(
                NAME = "PRES",
                OVERRIDE_SIP_ACCOUNT = "",
                MANGO_AUTH_BASE = "https://auth-prerelease-ru.by.stage.example",
                URI_API_BASE = "https://chatapi-temp.vendor.example",
                URI_FILES_BASE = "https://chatfs-temp.vendor.example",
                SIP_PROXY = "mobigate-test.voip.example",
                SIP_PROXY_IP = "203.0.113.9",
                VK_SUVKS_BASE = "https://mtvks-pres.ru.stage.example",
                MANGO_CALLBACK_BASE = "https://clientapi.pres.test.by.stage.example:8183/vpbx/v1",
                MANGO_AB_BASE = "https://abws-prerelease-ru.by.stage.example",
                MANGO_LK = "https://issa7-prerelease-ru.by.stage.example")

        /**
         * Like PRES, DEV differs from PROD in every address field, including the SIP proxy host
         * and IP.
         */
        @JvmField
        val DEV_CONFIG = BaseUriConfig(
                NAME = "DEV",
                OVERRIDE_SIP_ACCOUNT = "",
                MANGO_AUTH_BASE = "https://auth2-dev-ru.by.stage.example",
                URI_API_BASE = "https://chatapi-dev.vendor.example",
                URI_FILES_BASE = "https://chatfs-dev.vendor.example",
                SIP_PROXY = "mobigate-test.voip.example",
                SIP_PROXY_IP = "203.0.113.9",
                VK_SUVKS_BASE = "https://mtvks-dev.ru.stage.example",
                MANGO_CALLBACK_BASE = "http://clientapi.dev.by.stage.example:1443/vpbx/v1",
                MANGO_AB_BASE = "http://abws-release-dev-ru.by.stage.example",
                MANGO_LK = "https://issa7-dev-ru.by.stage.example")

        /**
         * Every field except NAME is an empty string here, and OVERRIDE_SIP_ACCOUNT is empty in
         * all four instances.
         */
        @JvmField
        val CUSTOM_CONFIG = BaseUriConfig(
                NAME = "CUSTOM",
                OVERRIDE_SIP_ACCOUNT = "",
                MANGO_AUTH_BASE = "",
                URI_API_BASE = "",
                URI_FILES_BASE = "",
                SIP_PROXY = "",
                SIP_PROXY_IP = "",
                VK_SUVKS_BASE = "",
                MANGO_CALLBACK_BASE = "",
                MANGO_AB_BASE = "",
                MANGO_LK = "")
    }
}
