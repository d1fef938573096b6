// Stand-in for the conferencing SDK (TrueConf, not served by any registry): where its native part keeps files.
package com.vc.data.value_object

class JniExternalStorageDir {
    @JvmField
    var path: String? = null
}
