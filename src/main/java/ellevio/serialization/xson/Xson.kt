package ellevio.serialization.xson

import kotlinx.serialization.json.Json

/**
 * The app's JSON configuration: keys the app does not know are skipped, a null or unknown value
 * for a property with a default takes the default, defaults are written, null properties are left
 * out.
 */
val xson: Json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    encodeDefaults = true
    explicitNulls = false
}

/**
 * The same, but null properties are written as null.
 */
val xsonWithNulls: Json = Json(xson) {
    explicitNulls = true
}
