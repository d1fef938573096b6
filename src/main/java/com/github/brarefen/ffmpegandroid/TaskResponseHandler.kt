/*
 * Callback contract for a task; only progress, success and failure must be implemented.
 */
package com.github.brarefen.ffmpegandroid

interface TaskResponseHandler
{
    fun onStart() = Unit
    fun onProgress(message: String?)
    fun onSuccess(message: String?)
    fun onFailure(message: String?)
    fun onFinish() = Unit
}
