/*
 * Three task states, with a companion that resolves each state from its name.
 */
package ellevio.classes

enum class TaskState {
	PENDING,
	RUNNING,
	DONE,
	;

	companion object : EnumCompanion<TaskState, String>(TaskState.values().associateBy { it.name })
}
