// Stand-in for the conferencing SDK (TrueConf, not served by any registry): the app's version name.
package com.vc.utils

import android.content.Context

object PackageHelper {
    @JvmStatic
    fun getVersionName(context: Context, withBuild: Boolean): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val name = info.versionName ?: ""
        return if (withBuild) "$name (${info.longVersionCode})" else name
    }
}
