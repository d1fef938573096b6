/*
 * Formats byte counts as size strings and turns strings into hex digests; it also holds a few text
 * and collation helpers. The size formatters choose a unit from the range the value falls in,
 * stepping by 1024. The Context-based ones get localized suffixes through sizeSuffix and round
 * down through Float.toString(precision). md5 and sha1 pass their digests to
 * ByteArray.toHexString, while simpleHash builds its own unpadded hex. One collator is created
 * when the file is first used and shared by every caller.
 */
@file:JvmName("StringsKt")

package ellevio.utils

import android.content.Context
import android.content.res.Resources
import androidx.annotation.PluralsRes
import com.pelmebex.talker.R
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DecimalFormat
import java.util.Locale

/**
 * Unit indexes into FILESIZE_RES_ID; each step up is one more factor of 1024.
 */
const val SIZE_BYTES = 0
const val SIZE_KB = 1
const val SIZE_MB = 2
const val SIZE_GB = 3

// Short size suffix string resources, indexed by SIZE_BYTES..SIZE_GB.
private val FILESIZE_RES_ID = arrayOf(
	R.string.byteShort,
	R.string.kilobyteShort,
	R.string.megabyteShort,
	R.string.gigabyteShort,
)

/**
 * Lookup tables indexed by a 4-bit value from 0 to 15.
 */
private val hexArray = "0123456789abcdef".toCharArray()
private val hexUpperArray = "0123456789ABCDEF".toCharArray()

@Suppress("DEPRECATION")
fun Long.formatFileSizeFloat(): String {
	// Values below 1024, negatives included, fall through to the plain byte branch; for example
	// 1536 gives "1.50 KB".
	return when (this) {
		in 1024 until 1024 * 1024    -> "%.2f KB".format(toFloat() / 1024)
		in 1024 * 1024 until 1024.toLong() * 1024 * 1024
								-> "%.2f MB".format(toFloat() / 1024 / 1024)
		in 1024.toLong() * 1024 * 1024..Long.MAX_VALUE
								->  "%.2f GB".format(toFloat() / 1024 / 1024 / 1024)
		else                    -> "%d B".format(this)
	}
}

fun formatFileSizeOf(doneSize: Long, totalSize: Long): String {
	// The unit comes from doneSize unless it is zero, and then from totalSize. Both values are
	// divided by that unit with integer truncation, so 1,572,864 of 3,145,728 gives "1/3 MB".
	val size = if (doneSize == 0L) totalSize else doneSize
	return when (size) {
		in 1024 until 1024 * 1024    -> "%d/%d KB".format(doneSize / 1024, totalSize / 1024)
		in 1024 * 1024 until 1024.toLong() * 1024 * 1024
								-> "%d/%d MB".format(doneSize / 1024 / 1024, totalSize / 1024 / 1024)
		in 1024.toLong() * 1024 * 1024..Long.MAX_VALUE
								->  "%d/%d GB".format(doneSize / 1024 / 1024 / 1024, totalSize / 1024 / 1024 / 1024)
		else                    -> "%d/%d B".format(doneSize, totalSize)
	}
}

fun Long.formatFileSizeFloat(context: Context): String {
	// Same ranges as above, but the suffix is localized; for example 1,600 gives 1.5625, printed
	// as "1.56" with the KB suffix.
	return when (this) {
		in 1024 until 1024 * 1024    -> "%s %s".format((toFloat() / 1024).toString(2), context.sizeSuffix(SIZE_KB))
		in 1024 * 1024 until 1024.toLong() * 1024 * 1024
								-> "%s %s".format((toFloat() / 1024 / 1024).toString(2), context.sizeSuffix(SIZE_MB))
		in 1024.toLong() * 1024 * 1024..Long.MAX_VALUE
								-> "%s %s".format((toFloat() / 1024 / 1024 / 1024).toString(2), context.sizeSuffix(SIZE_GB))
		else                    -> "%d %s".format(this     , context.sizeSuffix(SIZE_BYTES))
	}
}

// Formats with at most the given number of decimals, rounding down.
fun Float.toString(precision: Int): String {
	// A negative precision makes repeat throw.
	val pattern = when (precision) {
		0 -> "0."
		1 -> "0.#"
		2 -> "0.##"
		else -> "0." + "#".repeat(precision)
	}
	val df = DecimalFormat(pattern)
	// DOWN truncates toward zero, so 1.999f at precision 2 gives "1.99".
	df.roundingMode = RoundingMode.DOWN
	return df.format(this)
}

/**
 * power must be 0..3, or the array index throws.
 */
fun Context.sizeSuffix(power: Int) = getString(FILESIZE_RES_ID[power])

fun Context.formatFileSize(value: Float, power: Int) = "%s %s".format(value.toString(2), sizeSuffix(power))

@Suppress("SpellCheckingInspection")
fun Resources.formatQuantityString(@PluralsRes id: Int, value: Int): String {
	// value is passed both to pick the plural form and as its format argument.
	return getQuantityString(id, value, value)
}

// MD5 digest as hex; bytes below 0x10 are written as a single digit.
fun String.simpleHash(): String {
	val digest = MessageDigest
		.getInstance("MD5")
		.digest(this.toByteArray())
	val builder = StringBuilder()
	for (element in digest) {
		// Masking gives 0..255 without padding, so this output can be shorter than 32 characters
		// and differs from md5().
		builder.append(Integer.toHexString(element.toInt() and 0xff))
	}
	return builder.toString()
}

// Each byte of a byte array to 2 hex digits.
fun ByteArray.toHexString(lowerCase: Boolean = true): String {
	val digits = if (lowerCase) hexArray else hexUpperArray
	val hexChars = CharArray(size * 2)
	for (i in indices) {
		// toUByte maps a signed byte to 0..255 before the nibbles are split; for example -1
		// becomes 255, giving "ff".
		val x = this[i].toUByte().toInt()
		hexChars[i * 2 + 0] = digits[x ushr 4]
		hexChars[i * 2 + 1] = digits[x and 15]
	}
	return String(hexChars)
}

// Assume utf-8 of course.
fun ByteArray.toReadableString(): String = String(this).replace(Regex("""[\x00-\x1f]"""), " ")

fun String.capitalize(): String {
	// Only a lowercase first character is changed, using the default locale; an empty string is
	// returned as is.
	return if (length > 0)
			(if (this[0].isLowerCase()) this[0].titlecase(Locale.getDefault()) else this[0].toString()) +
			substring(1)
		else this
}

fun String.md5(): String {
	// The 16-byte digest becomes 32 lowercase hex characters.
	return MessageDigest
		.getInstance("MD5")
		.digest(this.toByteArray())
		.toHexString()
}

@Throws(NoSuchAlgorithmException::class)
fun String.sha1(): String {
	// The 20-byte digest becomes 40 lowercase hex characters.
	return MessageDigest
		.getInstance("SHA-1")
		.digest(this.toByteArray())
		.toHexString()
}

/**
 * Uses the default locale. SECONDARY strength counts accent differences but not case, and
 * NO_DECOMPOSITION skips normalization.
 */
private val unicodeCollator = java.text.Collator.getInstance().apply {
	decomposition = java.text.Collator.NO_DECOMPOSITION
	strength = java.text.Collator.SECONDARY
}

/**
 * Every call returns the same instance, so any setting a caller changes applies to all users.
 */
fun getUnicodeCollator(): java.text.Collator = unicodeCollator
