package com.valvazo.vendor_driver_app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.edit
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import storage.Pref

/**
 * The stand-in phone and its signed-in user. Robolectric hosts the app; this class does the host's
 * part and no more: it signs the user in (the preferences that Pref reads), grants the location
 * permission, switches GPS on, launches MainActivity and creates the service from the intent that
 * MainActivity started, as Android would. Then it plays the script of -Dphone.script, line by line:
 * "LAT,LNG" a GPS fix, "gps off" / "gps on", "network" (the default network comes back), "stop" (the
 * app's STOP_SERVICE broadcast), "swipe" (the app's task is removed), "restart" (a new service
 * instance, as the restart alarm would start it), "wait SECONDS" (time to start or stop the server).
 * After each line it prints the notification.
 */
@RunWith(RobolectricTestRunner::class)
class Phone {
    val app: Application = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)
    private lateinit var intent: Intent
    lateinit var controller: ServiceController<EndlessService>
    val service: EndlessService get() = controller.get()

    fun start(user: Int = 7, vendor: Int = 3, driver: Int? = 31): EndlessService {
        Pref.getPrefs(app).edit {
            putInt("user_id", user)
            putInt("vendor_id", vendor)
            driver?.let { putInt("driver_id", it) }
        }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "stand-in-phone")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            app.packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION") // a signature permission, granted on install
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        intent = shadowOf(activity).nextStartedService
        return restart()
    }

    fun restart(): EndlessService {
        if (::controller.isInitialized && EndlessService.serviceRunning) controller.destroy()
        controller = Robolectric.buildService(EndlessService::class.java, intent).create().startCommand(0, 1)
        settle()
        return service
    }

    fun fix(latitude: Double, longitude: Double) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            it.accuracy = 5f
            it.speed = 2f
        })
        settle()
    }

    fun gps(on: Boolean) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        settle()
    }

    fun network() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        settle()
    }

    fun stop() {
        app.sendBroadcast(Intent("STOP_SERVICE").setPackage(app.packageName))
        settle()
        if (shadowOf(service).isStoppedBySelf) controller.destroy()
    }

    fun swipe(): String {
        service.onTaskRemoved(Intent(app, MainActivity::class.java))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        return "type ${alarm.type}, in ${alarm.triggerAtTime - SystemClock.elapsedRealtime()} ms, " +
            "starts ${shadowOf(alarm.operation).savedIntent.component?.className}"
    }

    /** Lets the main looper and the app's background uploads run. */
    fun settle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
    }

    fun notification(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2694)

    fun dataLog() = File(app.filesDir, "data_log.txt").readText()

    @Test
    fun run() {
        val script = System.getProperty("phone.script") ?: return
        fun given(name: String) = System.getProperty("phone.$name")?.toInt()
        start(given("user") ?: 7, given("vendor") ?: 3, given("driver"))
        File(script).forEachLine { line ->
            val words = line.trim().split(" ")
            when (words[0]) {
                "" -> return@forEachLine
                "gps" -> gps(words[1] == "on")
                "network" -> network()
                "stop" -> stop()
                "swipe" -> println("ALARM: " + swipe())
                "restart" -> restart()
                "wait" -> Thread.sleep(words[1].toLong() * 1000)
                else -> line.split(",").let { fix(it[0].trim().toDouble(), it[1].trim().toDouble()) }
            }
            val extras = notification()?.extras
            println("> $line | ${extras?.getCharSequence(Notification.EXTRA_TITLE)} | " +
                "${extras?.getCharSequence(Notification.EXTRA_TEXT)} | running: ${EndlessService.serviceRunning}")
        }
        println("DATA LOG:\n" + dataLog())
    }
}
