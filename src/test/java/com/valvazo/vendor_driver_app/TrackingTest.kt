/*
 * Follows a trip end to end against the test server: the first upload, a start on API 29, the
 * batch held between uploads, the driver id lookup, resuming saved points by user, and live points
 * over the socket.
 */
package com.valvazo.vendor_driver_app

import android.app.Notification
import android.location.Location
import android.location.LocationManager
import android.os.Build
import io.socket.client.IO
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import storage.Pref

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val phone = Phone()

    @Test
    fun startTracking() = StandInServer().use { server ->
        val service = phone.start()
        phone.fix(12.9716, 77.5946)

        val notification = phone.notification()!!
        assertEquals("TracKonnect", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.live_on, notification.smallIcon.resId)
        val locationManager = phone.app.getSystemService(LocationManager::class.java)
        // Only the service's own listener is registered on the GPS provider.
        assertEquals(listOf(service.listenerHolder.listener), shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER))
        val trip = server.await("TRIP ")
        assertTrue(trip, trip.contains("\"userId\":7,\"driverId\":31") && trip.contains("[[12.9716,77.5946,true]]"))
    }

    /**
     * Forces the pre-30 branch of the start path, which must not hold the main thread while it
     * waits for a first fix.
     */
    @Test
    fun startBelowApi30WaitsForAFirstFixWithoutBlocking() = StandInServer().use { server ->
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        val locationManager = phone.app.getSystemService(LocationManager::class.java)
        val fix = thread { // a fix comes in once the first lookup has found none
            while (shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) Thread.sleep(100)
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.9716; longitude = 77.5946 })
        }
        val service = phone.start()
        assertNull(service.lastLocation) // the main thread did not wait for the fix
        fix.join()
        // Runs main-looper work posted up to one second ahead, then settles so the upload goes
        // out.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        phone.settle()
        assertTrue(server.await("TRIP ").contains("[[12.9716,77.5946,true]]"))
    }

    @Test
    fun followTheDriver() = StandInServer().use { server ->
        val service = phone.start()
        phone.fix(12.9716, 77.5946)
        server.await("TRIP ")
        phone.fix(12.971654, 77.5946) // 6 m
        phone.fix(12.971726, 77.5946) // 8 m further: 14 m pending, kept
        assertEquals(2, service.pendingRecords.size)
        assertTrue(phone.dataLog().contains("{Discarded-Data} 2"))
        // The pending points are also in "locData", up to the latest fix.
        assertTrue(Pref.getPrefs(phone.app).getString("locData", "")!!.contains("12.971726"))

        phone.fix(12.971906, 77.5946) // 20 m further
        val trip = server.await("TRIP ")
        // The three held points go out together in one body, in order.
        assertTrue(trip, trip.contains("\"points\":[[12.971654,77.5946,true],[12.971726,77.5946,true],[12.971906,77.5946,true]]"))
        // startTime carries a numeric zone offset such as +0530, as the "yyyy-MM-dd HH:mm:ssZ"
        // pattern writes it.
        assertTrue(trip, Regex("\"startTime\":\"[-0-9]+ [:0-9]+[+-][0-9]{4}\"").containsMatchIn(trip))
        assertEquals(12.971906, service.lastLocation!!.latitude, 0.0)
        // 6 + 8 + 20 m: 12.9716 to 12.971906 is 0.000306 degrees of latitude, about 33.8 m.
        assertEquals(33.8, Pref.getPrefs(phone.app).getFloat("distance", 0f).toDouble(), 0.5)
        assertTrue(service.apiStatus.contains("Success") && service.pendingRecords.isEmpty())
        // No points are left, so "locData" is "" and not an empty trip.
        assertEquals("", Pref.getPrefs(phone.app).getString("locData", null))
    }

    @Test
    fun driverIdIsFetchedThenStored() = StandInServer().use { server ->
        phone.start(driver = null)
        // Without a stored driver id the fix's upload waits for the lookup; the users map takes
        // user 7 to driver 31, which lands in the trip and in preferences.
        phone.fix(12.9716, 77.5946)
        assertEquals("DRIVER 7 31", server.await("DRIVER "))
        assertTrue(server.await("TRIP ").contains("\"driverId\":31"))
        assertEquals(31, Pref.getDriverId(phone.app))
    }

    @Test
    fun savedPointsAreResumedForTheirUserOnly() = StandInServer().use { server ->
        phone.start()
        phone.fix(12.9716, 77.5946)
        server.await("TRIP ")
        phone.fix(12.971654, 77.5946)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)) // the last fix is too old for the next start

        // A different user is signed in, so the saved points are not resumed.
        Pref.getPrefs(phone.app).edit().putInt("user_id", 8).commit()
        assertTrue(phone.restart().pendingRecords.isEmpty())
        Pref.getPrefs(phone.app).edit().putInt("user_id", 7).commit()
        // Back to user 7, the saved point comes back with its Location rebuilt from JSON.
        assertEquals(12.971654, phone.restart().pendingRecords.single().location!!.latitude, 0.0)
    }

    @Test
    fun liveLocationReachesWatchers() = StandInServer().use { server ->
        val seen = LinkedBlockingQueue<JSONObject>()
        // A second socket client joins at the server's socket.io path and collects every
        // "location" event.
        val watcher = IO.socket(server.url, IO.Options().apply { path = "/api/v1/socket.io/"; transports = arrayOf("websocket") })
        watcher.on("location") { seen.add(it[0] as JSONObject) }
        watcher.connect()
        server.await("SOCKET CONNECTED")

        phone.start()
        phone.fix(12.9716, 77.5946)
        // The app's socket identifies itself with the ANDROID_ID that Phone sets.
        server.await("SOCKET CONNECTED {\"deviceId\":\"stand-in-phone\"}")
        val point = seen.poll(10, TimeUnit.SECONDS)!!
        watcher.close()
        // vendorId and userId arrive as strings and the latitude as a number.
        assertEquals(listOf("3", "7", 12.9716), listOf(point["vendorId"], point["userId"], point["latitude"]))
    }
}
