/*
 * Describes one recorded point and how Gson turns its Android Location into JSON and back, so a
 * point stored in "locData" or in an offline record can be rebuilt after a restart.
 */
package tracking

import android.location.Location
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/** One recorded GPS point, as it is uploaded, streamed and stored. */
class LocationPoint(
    @JsonAdapter(LocationJson::class) val location: Location?,
    val latitude: Double?,
    val longitude: Double?,
    val time: Long,
    val speed: Float?,
    val distance: Double,
    val appVersion: String?,
    val battery: Int,
    var online: Boolean
) {
    /**
     * Clears the online flag that LocationUpdateCallback sets to true; OfflineTest expects no
     * "online":true in stored offline bodies.
     */
    fun markOffline() {
        online = false
    }
}

/** Writes a point's Location as its provider, position, time, speed and accuracy, and reads it back. */
class LocationJson : JsonSerializer<Location>, JsonDeserializer<Location> {
    /**
     * Writes only these six fields, so anything else the Location carries, such as altitude or
     * bearing, is not kept.
     */
    override fun serialize(src: Location, type: Type, context: JsonSerializationContext) = JsonObject().apply {
        addProperty("provider", src.provider)
        addProperty("latitude", src.latitude)
        addProperty("longitude", src.longitude)
        addProperty("time", src.time)
        addProperty("speed", src.speed)
        addProperty("accuracy", src.accuracy)
    }

    override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): Location =
        json.asJsonObject.let {
            // provider may be missing and then becomes null; the five values below must all be
            // present.
            Location(it["provider"]?.asString).apply {
                latitude = it["latitude"].asDouble
                longitude = it["longitude"].asDouble
                time = it["time"].asLong
                speed = it["speed"].asFloat
                accuracy = it["accuracy"].asFloat
            }
        }
}
