package ellevio.errors

/** Исключение, которые не имеет смысла пытаться обработать повторным запросом выполнения действия. */
interface UnrecoverableException
