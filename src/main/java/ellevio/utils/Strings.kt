/*
 * Formats byte counts in the unit whose range contains them, with fixed or resource-localized
 * suffixes, and offers string helpers: hex digests, truncating float formatting, capitalization
 * and conditional HTML parsing. SIZE_* values index FILESIZE_RES_ID, so their order must match.
 */
package ellevio.utils

import android.content.Context
import android.content.res.Resources
import androidx.core.text.HtmlCompat
import com.pelmebex.talker.R
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.Collator
import java.text.DecimalFormat

/**
 * Default-locale collator at SECONDARY strength: case-only differences compare equal, accent
 * differences do not; NO_DECOMPOSITION skips normalization, so decomposed accents may not match
 * precomposed ones.
 */
val unicodeCollator: Collator = Collator.getInstance().apply {
    decomposition = Collator.NO_DECOMPOSITION
    strength = Collator.SECONDARY
}

// One kilobyte, megabyte and gigabyte in bytes.
private val KB = 1.KB
private val MB = 1.MB
private val GB = 1.GB

/**
 * sizeSuffix throws for any value outside 0 to 3.
 */
const val SIZE_BYTES = 0
const val SIZE_KB =  1
const val SIZE_MB =  2
const val SIZE_GB =  3

private val FILESIZE_RES_ID = arrayOf(
    R.string.byteShort,
    R.string.kilobyteShort,
    R.string.megabyteShort,
    R.string.gigabyteShort,
)

/**
 * Values below KB, including zero and negatives, print as whole bytes; %.2f rounds half-up with
 * the default locale's decimal separator.
 */
fun Long.formatFileSizeFloat() =
	if (KB <= this  && this < MB) {
	    java.lang.String.format("%.2f KB", this.toFloat() / KB)
	} else if (MB <= this && this < GB) {
	    java.lang.String.format("%.2f MB", this.toFloat() / KB / KB)
	} else if (GB <= this && this <= (Long.MAX_VALUE)) {
	    java.lang.String.format("%.2f GB", this.toFloat() / KB / KB / KB)
	} else {
        java.lang.String.format("%d B", this)
    }

/**
 * Both numbers use one unit and truncate by integer division, so 1.5 KB done of 3.9 KB total shows
 * as 1/3 KB.
 */
fun formatFileSizeOf(doneSize: Long, totalSize: Long): String {
    // The unit is chosen from the done size, or from the total size while nothing is done
    val size = if(doneSize == 0L) totalSize else doneSize
    return if (KB <= size && size < MB) {
    java.lang.String.format("%d/%d KB", doneSize / KB, totalSize / KB)
} else if (MB <= size && size < GB) {
    java.lang.String.format("%d/%d MB", doneSize / KB / KB, totalSize / KB / KB)
} else if (GB <= size && size <= (Long.MAX_VALUE)) {
    java.lang.String.format("%d/%d GB", doneSize / KB / KB / KB, totalSize / KB / KB / KB)
} else {
    java.lang.String.format("%d/%d B", doneSize, totalSize)
}
}

/**
 * Keeps up to precision fraction digits, drops trailing zeros and truncates toward zero: precision
 * 2 turns 1.256f into 1.25 and 3.0f into 3; a negative precision makes repeat throw.
 */
fun Float.toString(precision: Int) : String {
    val pattern = if(precision == 0) "0." else if(precision == 1) "0.#"
    else (if(precision == 2) "0.##" else "0." + "#".repeat(precision))
    return DecimalFormat(pattern).apply {
        roundingMode = RoundingMode.DOWN
    }.format(this)
}

/**
 * Unlike the overload above, fractions are truncated rather than rounded, so 1.999 KB shows as
 * 1.99 KB, and suffixes come from string resources.
 */
fun Long.formatFileSizeFloat(context: Context) =
    if (KB <= this  && this < MB) {
        java.lang.String.format("%s %s", (this.toFloat() / KB).toString(2), context.sizeSuffix(SIZE_KB))
    } else if (MB <= this && this < GB) {
        java.lang.String.format("%s %s", (this.toFloat() / KB / KB).toString(2), context.sizeSuffix(SIZE_MB))
    } else if (GB <= this && this <= (Long.MAX_VALUE)) {
        java.lang.String.format("%s %s", (this.toFloat() / KB / KB / KB).toString(2), context.sizeSuffix(SIZE_GB))
    } else {
        java.lang.String.format("%d %s", this, context.sizeSuffix(SIZE_BYTES))
    }

fun Context.sizeSuffix(power: Int) = getString(FILESIZE_RES_ID[power])

/* *
 * Format a binary power of 1024 floating point number with a particular
 * SIZE_* suffix.
 */
fun Context.formatFileSize(value: Float, power: Int) =
    java.lang.String.format(
        "%s %s",
        value.toString(2),
        sizeSuffix(power)
    )

/* *
 * Return a QuantityString whose format argument is the quantity itself.
 */
fun Resources.formatQuantityString(id: Int, value: Int) =
    this.getQuantityString(id, value, value)


private val hexArray = "0123456789abcdef".toCharArray()
private val hexUpperArray = "0123456789ABCDEF".toCharArray()

/**
 * Masking with 0xFF maps negative bytes to 0..255, so -1 becomes ff, high nibble first.
 */
fun ByteArray.toHexString(lowerCase: Boolean = true) : String {
    val hexChars = CharArray(this.size * 2)
    val sourceArray = if(lowerCase) hexArray else hexUpperArray
    for ( j in 0 until this.size) {
        val v = this[j].toInt().and(0xFF)
        hexChars[j * 2] = sourceArray [v.ushr(4)]
        hexChars[j * 2 + 1] = sourceArray [v.and(0x0F) ]
    }
    return String(hexChars)
}

/* *
 * Decode as UTF-8 and replace the control characters 0x00-0x1F with spaces.
 */
fun ByteArray.toReadableString() =
    String(this).replace(Regex("[\\x00-\\x1F]"), " ")

/**
 * Only a lowercase first character is titlecased, which may expand it to several characters; empty
 * strings return unchanged.
 */
fun String.capitalize(): String {
    return if(this.isNotEmpty()) StringBuilder()
        .append(
            if(this.first().isLowerCase())
	            this.first().titlecase(java.util.Locale.getDefault())
            else this.first().toString()
        )
        .append(this.substring(1))
        .toString()
    else this
}

/**
 * Bytes are not zero-padded, so 0x0a adds a rather than 0a; the result can be under 32 characters
 * and then differs from md5().
 */
fun String.simpleHash(): String {
    val md = MessageDigest.getInstance("MD5")
    val byteArray = md.digest(this.toByteArray())
    val sb = StringBuilder()
    for (b in byteArray) sb.append(Integer.toHexString(b.toInt() and 0xFF))
    return sb.toString()
}

fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    return md.digest(this.toByteArray()).toHexString(true)
}

@Throws(NoSuchAlgorithmException::class)
fun String.sha1(): String {
    val md = MessageDigest.getInstance("SHA-1")
    return md.digest(this.toByteArray()).toHexString()
}

/* *
 * Parse as HTML only when the text contains a link; otherwise return it unchanged.
 */
fun String.fromHtml(): CharSequence =
	if(this.contains("<a href=")) {
		// Only the literal substring <a href= triggers parsing; compact mode separates block
		// elements with single newlines.
		HtmlCompat.fromHtml(
			this,
			HtmlCompat.FROM_HTML_MODE_COMPACT
		)
	} else {
		this
	}
