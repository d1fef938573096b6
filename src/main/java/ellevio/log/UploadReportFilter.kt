package ellevio.log

import java.io.File

internal object UploadReportFilter : ((File) -> Boolean) {

    override fun invoke(file: File): Boolean {
        // Accepts only regular files with a .log, .logpd or .dump extension (any case), or a name
        // ending in _ellevio.zip.
        return file.isFile
                && (file.extension.equals("log", ignoreCase = true)
                || file.extension.equals("logpd", ignoreCase = true)
                || file.extension.equals("dump", ignoreCase = true)
                || file.name.endsWith("_ellevio.zip"))
    }
}
