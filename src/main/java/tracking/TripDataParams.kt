package tracking

import com.google.gson.reflect.TypeToken
import com.valvazo.vendor_driver_app.EndlessService

/** The body of one trip upload; it is also what "locData" stores. */
class TripDataParams(
    val userId: Int,
    val startTime: String,
    val offline: Boolean,
    val locations: MutableSet<LocationPoint>,
    var driverId: Int
) {
    fun toJson(): String? = EndlessService.sharedGson.toJson(this)
}

class TripDataParamsType : TypeToken<TripDataParams>()
