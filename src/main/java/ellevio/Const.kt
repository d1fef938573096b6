package ellevio

import android.os.Build

object Const {
    /**
     * Если свободного места меньше чем AVAILABLE_SPACE, которое требуется для записи, то сработает предупреждение.
     */
    const val AVAILABLE_SPACE = 2L * 1024L * 1024L

    /**
     * 1000 * 60 = 60000, one minute if read as milliseconds.
     */
    const val DEFAULT_TIMEOUT = 1000 * 60

    /**
     * A val, not const, because it reads Build fields at run time; it is built once, on first
     * access to Const.
     */
    val USER_AGENT = "com.mangotele.mtalker 1.0.10514 - ${Build.MANUFACTURER} ${Build.MODEL} @ ${Build.VERSION.RELEASE}; api-2"

    const val DIR_MEDIA = "MTalker"

    const val SERVICE_ACCOUNT = "mango@telecom.service"
    const val SUPPORT_TICKETS_ACCOUNT = "support-tickets@"
    const val ADV_ACCOUNT = "mango@telecom.advertisment.service"
    const val FAVORITES_ACCOUNT = "mango@telecom.favorite.service"
    const val USER_ACCOUNT_SUFFIX = "@mtalker.mangotele.com"
    const val GUEST_ACCOUNT_SUFFIX = "@guest.mtalker.mangotele.com"

    /**
     * Промежуток, через который отправляется поисковый запрос от ввода в строку поиска
     */
    const val SEARCH_DEBOUNCE_INTERVAL = 600L

    /**
     * Максимальное количество объектов для экшена отправки фотографии.
     */
    const val PHOTO_SEND_MAX_COUNT = 10

    const val APPMETRICA_APIKEY = "YOUR_APPMETRICA_API_KEY"
    const val APPMETRICA_APIKEY_DEBUG = "YOUR_APPMETRICA_API_KEY_DEBUG"

    const val SIZE_AVATAR = 640

    /**
     * 5060 is the standard SIP port.
     */
    const val DEFAULT_SIP_PORT = 5060
    const val ALTERNATIVE_SIP_PORT = 60000

    /**
     * 35 * 1000 = 35000, which is 35 seconds if read as milliseconds.
     */
    const val POLL_TIMEOUT = 35 * 1000

    const val FILE_TRANSFER_TIMEOUT = 90 * 1000

    const val PHONE_FORMAT_ISO = "RU"

    /**
     * Включен ли чат с самими собой.
     */
    const val CHAT_SELF_ENABLED = false

}
