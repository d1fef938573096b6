/*
 * A singleton function object whose invoke always returns an empty string.
 */
package ellevio.utils

object AssertInDebugLambda : () -> String {
	override fun invoke(): String {
		return ""
	}
}
