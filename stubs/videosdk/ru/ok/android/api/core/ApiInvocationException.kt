// Stand-in for the video-call SDK (not served by any registry): an error answer of the SDK's API.
package ru.ok.android.api.core

open class ApiInvocationException @JvmOverloads constructor(
    val errorCode: Int,
    val errorMessage: String?,
    val errorField: String? = null,
    val errorData: String? = null,
    val errorCustomKey: String? = null,
    val errorCustomData: String? = null,
) : Exception("$errorCode: $errorMessage")
