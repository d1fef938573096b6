/*
 * Declares a member-less interface that types can implement as a plain marker.
 */
package ellevio.errors

interface SystemException
