/*
 * Exposes ChatApiExceptionProvider under an attendant-specific name for callers.
 */
@file:JvmName("AttendantExceptionProviderKt")

package ellevio.errors

val attendantApiExceptionProvider: ChatApiExceptionProvider = ChatApiExceptionProvider
