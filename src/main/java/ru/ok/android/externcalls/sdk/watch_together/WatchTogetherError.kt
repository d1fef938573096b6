/*
 * Six fixed error constants, with UNKNOWN_ERROR as the catch-all kind.
 */
package ru.ok.android.externcalls.sdk.watch_together

enum class WatchTogetherError {
    LIMIT_EXCEEDED,
    MOVIE_NOT_FOUND,
    PLAY_NOT_ALLOWED,
    CANT_PARSE_MOVIE_TYPE,
    PLAY_PARSE_ERROR,
    UNKNOWN_ERROR
}
