/*
 * Holds the shared MIME type string for raw byte payloads.
 */
package ellevio.http

const val MIME_BINARY = "application/octet-stream"
