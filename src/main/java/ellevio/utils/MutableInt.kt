/*
 * Holder for a changeable Int; @JvmField exposes value as a plain field.
 */
package ellevio.utils

class MutableInt(@JvmField var value: Int)
