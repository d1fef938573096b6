package ellevio.messenger

/**
 * Строка списка контактов: личный (SHARED) или из телефонной книги (LOCAL) контакт, с данными для
 * поиска.
 */
class PersonalContactViewModel(
    val type: Type,
    val account: String,
    val name: FullName,
    val avatar: String,
    val searchableData: List<String>?,
    val pinned: Boolean
) {
    enum class Type { SHARED, LOCAL }
}
