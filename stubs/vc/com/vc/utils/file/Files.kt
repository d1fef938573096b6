// Stand-in for the conferencing SDK (TrueConf, not served by any registry): the file helpers it uses to
// gather its logs into a zip.
package com.vc.utils.file

import com.vc.app.App
import java.io.File
import java.io.FilenameFilter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object AppFilesHelper {
    @JvmStatic
    fun getCachePath(): File = App.getAppContext().cacheDir

    @JvmStatic
    fun getJniExternalStorageDirPath(): String? = App.getJniExternalStorageDirPath()
}

/** Accepts the SDK's log files; the listed names are info files the system did not generate. */
class LogsFilenameFilter : FilenameFilter {
    val notGeneratedSystemFileNamesSet: Set<String> = setOf("device_info.txt", "settings_info.txt")

    override fun accept(dir: File?, name: String): Boolean = name.endsWith(".log") || name.endsWith(".txt")
}

object CopyFileUtils {
    @JvmStatic
    fun copyFile(from: File, to: File) {
        from.copyTo(to, overwrite = true)
    }

    @JvmStatic
    fun copyDirectory(from: File, to: File, filter: FilenameFilter?) {
        from.listFiles()?.filter { it.isFile && (filter == null || filter.accept(from, it.name)) }
            ?.forEach { copyFile(it, File(to, it.name)) }
    }

    @JvmStatic
    fun collectInfoFiles(names: Set<String>, from: File, to: File) {
        names.map { File(from, it) }.filter { it.isFile }.forEach { copyFile(it, File(to, it.name)) }
    }

    @JvmStatic
    fun zipFiles(files: Array<File>, zip: File) {
        ZipOutputStream(zip.outputStream()).use { out ->
            files.filter { it.isFile }.forEach { file ->
                out.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
    }
}
