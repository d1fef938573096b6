package ellevio.api

import kotlinx.serialization.Serializable

/**
 * Each nested class is one event payload, told apart by the code in its companion object, so no
 * two classes may share a code.
 */
class Events {
@Serializable
        /**
        * The confrooms have been updated.
        */
       class ConferenceRoomsUpdated(
               /**
                * The list of updated conference rooms.
                */
               val confrooms: Array<JsonConferenceRoom>
       ) {
           /**
            * The code lives in the companion object, not the constructor, so it is a per-class
            * constant and never part of the serialized payload.
            */
           companion object { const val code = 701 }
       }


       @Serializable
        /**
        * The conference room has been updated.
        * The updated data is included.
        */
       class ConferenceRoomUpdated(
               /**
                * The updated conference room.
                */
               val room: JsonConferenceRoom
       ) {
           companion object { const val code = 703 }
       }


       @Serializable
        /**
        * The conference room has been deleted.
        * The account is included.
        */
       class ConferenceRoomDeleted(
               /**
                * The account of the deleted conference room.
                */
                val account: String
       ) {
           companion object { const val code = 704 }
       }


       @Serializable
        /**
        * The call members of a conference room.
        */
       class ConferenceRoomCallMembers(
                /**
                * The changed conference room.
                */
                val room: JsonConferenceRoom,
                /**
                * The members of the conference room call; left out when null.
                */
                val members: Array<String>? = null
       ) {
           companion object { const val code = 705 }
       }
}
