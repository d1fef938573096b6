/*
 * Names four formatting modes, from clipboard to kind.
 */
package ellevio.messenger

enum class FormatType{
    CLIPBOARD,
    HISTORY,
    COMMENT_OR_KIND,
    KIND
}
