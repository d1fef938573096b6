/*
 * Singleton provider that inherits MangoExceptionProvider's behaviour unchanged.
 */
package ellevio.errors

object AttendantDataExceptionProvider : MangoExceptionProvider()
