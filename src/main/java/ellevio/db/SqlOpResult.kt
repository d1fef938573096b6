/*
 * Lists the outcomes a database write can report, including a unique-constraint failure.
 */
package ellevio.db

enum class SqlOpResult {
  INSERTED, UPDATED, UNIQUE_FAILED, NOT_FOUND, ERROR
}
