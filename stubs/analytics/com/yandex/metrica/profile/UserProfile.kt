// Stand-in for the AppMetrica (Yandex Metrica) SDK's user profile: named attribute values
// collected by a builder.
package com.yandex.metrica.profile

class UserProfile private constructor(val attributes: Map<String, Any>) {
    class Builder internal constructor() {
        private val attributes = linkedMapOf<String, Any>()

        fun apply(update: UserProfileUpdate) = apply { attributes[update.key] = update.value }

        fun build() = UserProfile(attributes.toMap())
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class UserProfileUpdate internal constructor(val key: String, val value: Any)
