package storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.io.File

/**
 * The app's one preferences file: the signed-in user ("user_id", "vendor_id", "driver_id"), the
 * trip's "distance", the unsent points ("locData"), the offline records and the service state. The
 * data log is a text file beside it, one line a call of addData.
 */
object Pref {
    fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("tracking", Context.MODE_PRIVATE)

    fun getUserId(context: Context) = getPrefs(context).getInt("user_id", -1)

    fun getDriverId(context: Context) = getPrefs(context).getInt("driver_id", -1)

    fun setDriverId(context: Context, driverId: Int) = getPrefs(context).edit { putInt("driver_id", driverId) }

    fun getOfflineData(context: Context) = getPrefs(context).getString("offline_data", "")!!

    fun setOfflineData(context: Context, data: String) = getPrefs(context).edit { putString("offline_data", data) }

    fun setDistance(context: Context, distance: Float) = getPrefs(context).edit { putFloat("distance", distance) }

    fun addData(context: Context, line: String) = File(context.filesDir, "data_log.txt").appendText(line + "\n")
}
