package ellevio.messenger

enum class AvatarSize(val size: Int) {
    PROFILE(64),
    /**
     * Chosen as AVATAR_BINDING_OPTIMAL_SIZE in Avatars.
     */
    PROFILE_EDIT(128),
    PERSONAL_LIST(40),
    ROSTER_LIST(48),
    CHAT_LIST(48),
    CHAT(40),
    GROUP_PROFILE(48),
    GROUP_PROFILE_MEMBER(36),
    CHAT_TITLE(36), // for group chat avatar in toolbar
    LARGEST(320)
}
