package ellevio.api

import kotlinx.serialization.Serializable

// Roster event messages, each with its event code.
@Suppress("unused")
class Events {

	@Serializable
	class RosterContactRemoved(val account:String? = null) {

		companion object {

			const val code : Int = 304

		}

	}

	@Serializable
	class RosterChanged(val from : String? = null, val vcard : JsonVcard? = null, val flags : Int? = null) {

		companion object {

			const val code : Int = 306

		}

	}

	@Serializable
	class RosterFlagsChanged(val account : String, val flags : Int) {

		companion object {

			const val code : Int = 307

		}

	}

	@Serializable
	class RosterRoleChanged(val updatedAccounts : Array<String>,val chatPermission : Boolean) {

		companion object {

			const val code : Int = 315

		}

	}

}
