// Stand-in for Huawei AppGallery Connect options (com.huawei.agconnect): reads values such as
// "client/app_id" from an agconnect-services.json asset when the app ships one. Called members only.
package com.huawei.agconnect

import android.content.Context
import org.json.JSONObject

class AGConnectOptionsBuilder {
    fun build(context: Context): AGConnectOptions {
        val json = try {
            context.assets.open("agconnect-services.json").bufferedReader().use { JSONObject(it.readText()) }
        } catch (e: Exception) {
            null
        }
        return AGConnectOptions(json)
    }
}

class AGConnectOptions(private val json: JSONObject?) {
    /** A path like "client/app_id" walks the nested objects; a missing value gives null. */
    fun getString(path: String): String? {
        var node: JSONObject = json ?: return null
        val keys = path.split('/')
        for (key in keys.dropLast(1)) {
            node = node.optJSONObject(key) ?: return null
        }
        return node.optString(keys.last()).takeIf { it.isNotEmpty() }
    }
}
