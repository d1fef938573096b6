/*
 * Stand-in (stubs/): the Places web service's place search for the back-end stand-in (see
 * BackendServer.kt), under GOOGLE_PLACES_API (/places): /textsearch/json finds the seeded places
 * whose name or address holds every word of `query`, /nearbysearch/json gives them all; both
 * nearest to `location` first, in the service's answer `{status, results}`.
 */
package stubserver

import kotlin.math.cos
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PlacesService {
    class Place(val id: String, val name: String, val address: String, val lat: Double, val lng: Double)

    val places = mutableListOf<Place>()

    fun seed() {
        places += listOf(
            Place("place-1", "Coffee House", "Tverskaya St, 3, Moscow", 55.7579, 37.6122),
            Place("place-2", "Bolshoi Theatre", "Teatralnaya Square, 1, Moscow", 55.7601, 37.6187),
            Place("place-3", "Central Post Office", "Myasnitskaya St, 26, Moscow", 55.7637, 37.6366),
            Place("place-4", "Gorky Park", "Krymsky Val, 9, Moscow", 55.7298, 37.6011),
        )
    }

    fun handle(c: BackendServer.Call): BackendServer.Reply {
        val at = c.str("location")?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }
        if (at == null || at.size != 2) return answer("INVALID_REQUEST", emptyList())
        val found = when (c.path) {
            "/textsearch/json" -> {
                val words = c.str("query").orEmpty().lowercase().split(" ").filter { it.isNotBlank() }
                if (words.isEmpty()) return answer("INVALID_REQUEST", emptyList())
                places.filter { p -> words.all { "${p.name} ${p.address}".lowercase().contains(it) } }
            }
            "/nearbysearch/json" -> places.toList()
            else -> return BackendServer.Reply(404, ByteArray(0), "text/plain")
        }
        // Nearest first (equirectangular distance, enough at a city's scale).
        val sorted = found.sortedBy { p ->
            val dx = (p.lng - at[1]) * cos(Math.toRadians(at[0]))
            val dy = p.lat - at[0]
            dx * dx + dy * dy
        }
        return answer(if (sorted.isEmpty()) "ZERO_RESULTS" else "OK", sorted)
    }

    private fun answer(status: String, found: List<Place>) = BackendServer.reply(200, buildJsonObject {
        put("status", status)
        put("results", JsonArray(found.map { p ->
            buildJsonObject {
                put("geometry", buildJsonObject { put("location", buildJsonObject { put("lat", p.lat); put("lng", p.lng) }) })
                put("name", p.name)
                put("place_id", p.id)
                put("vicinity", p.address)
            }
        }))
    })
}
