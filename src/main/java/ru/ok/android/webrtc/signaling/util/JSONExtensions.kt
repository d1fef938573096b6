/*
 * Nullable readers for JSONObject: each returns null when the key is absent, and otherwise returns
 * the result of the matching opt call, so a missing key differs from the opt defaults.
 */
package ru.ok.android.webrtc.signaling.util

import org.json.JSONObject

fun JSONObject.optBooleanOrNull(key: String): Boolean? = if (has(key)) this.optBoolean(key) else null

fun JSONObject.optIntOrNull(key: String): Int? = if (has(key)) this.optInt(key) else null

fun JSONObject.optLongOrNull(key: String): Long? = if (has(key)) this.optLong(key) else null

fun JSONObject.optStringOrNull(key: String): String? = if (has(key)) this.optString(key) else null
