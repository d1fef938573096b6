/*
 * Holds a serializable place whose coordinates sit under geometry.location, and derives a map
 * LatLng and one address line from it; fromPosition builds one from a known position.
 */
package ellevio.geo

import com.google.android.gms.maps.model.LatLng
import kotlinx.serialization.Serializable

@Serializable
class JsonPlace(
  val geometry: Geometry? = null,
  val icon: String? = null,
  val name: String? = null,
  val place_id: String? = null,
  val vicinity: String? = null,
  val formatted_address: String? = null
) {

  @Serializable
  class Geometry(val location: JsonLocation)

  @Serializable
  class JsonLocation(val lat: Double, val lng: Double)

  /**
   * Missing geometry yields 0.0, so target falls back to (0.0, 0.0) instead of failing.
   */
  val latitude
    get() = geometry?.location?.lat ?: 0.0

  val longitude
    get() = geometry?.location?.lng ?: 0.0

  val target
    get() = LatLng(latitude, longitude)

  /**
   * Vicinity wins; formatted_address is used only when vicinity is null.
   */
  val address
    get() = vicinity ?: formatted_address

  companion object {
    /**
     * Stores address as vicinity, so the address property returns it unchanged.
     */
    fun fromPosition(position: LatLng, name: String?, address: String?): JsonPlace {
      return JsonPlace(
        geometry = Geometry(location = JsonLocation(position.latitude, position.longitude)),
        name = name,
        vicinity = address
      )
    }
  }
}
