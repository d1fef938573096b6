/*
 * Service names written as the service tag on captured exceptions.
 */
package ellevio.sentry

@Suppress("EnumEntryName")
enum class ServiceName {
    Unknown,
    Talker,
    FileApi,
    AvatarApi,
    Metrica,
    AddressBook,
    Attendant,
    Auth,
    Sip,
    Vpbx,
    VkVcs,
}
