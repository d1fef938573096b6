package ellevio.messenger

/**
 * Decides how Vcard.displayName is built from the original name.
 */
enum class VcardType {
    ROSTER,
    DELETED,    // Удаленный пользователь
    CHAT,
    GUEST,      // Гость
    UNKNOWN,
}
