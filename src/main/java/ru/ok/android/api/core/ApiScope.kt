package ru.ok.android.api.core

/**
 * Declaration order is width order: requireAtLeast compares ordinals, so reordering changes
 * results.
 */
enum class ApiScope {
    NONE,

    APPLICATION,

    OPT_SESSION,

    SESSION;

    /**
     * Returns the wider of this scope and [other].
     */
    fun requireAtLeast(other: ApiScope): ApiScope = coerceAtLeast(other)
}
