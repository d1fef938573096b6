/*
 * Treats a FullName as blank when firstName is blank and lastName is null or blank.
 */
@file:JvmName("VcardKt")

package ellevio.messenger

fun FullName.isBlank(): Boolean {
    return firstName.isBlank() && lastName.isNullOrBlank()
}

/**
 * A null receiver also counts as blank.
 */
fun FullName?.isNullOrBlank(): Boolean {
    return this == null || (firstName.isBlank() && lastName.isNullOrBlank())
}
