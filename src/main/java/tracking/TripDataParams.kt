package tracking

import com.google.gson.reflect.TypeToken
import com.valvazo.vendor_driver_app.EndlessService
import java.lang.reflect.Type

/** The body of one trip upload; it is also what "locData" stores. */
class TripDataParams(
    val userId: Int,
    val startTime: String,
    val offline: Boolean,
    val locations: MutableSet<LocationPoint>,
    var driverId: Int
) {
    fun toJson(): String? = EndlessService.sharedGson.e(this)
}

class TripDataParamsType : TypeToken<TripDataParams>() {
    val b: Type = type
}
