package ellevio.serialization

/**
 * Annotate the value as a fallback value for json conversion
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class SerialFallbackValue
