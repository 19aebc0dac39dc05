/*
 * Drives the service through its lifecycle: a stop broadcast that syncs, uploads and tears down,
 * GPS switched off and on, the task removed, and the UI channel told the running state.
 */
package com.valvazo.vendor_driver_app

import android.location.LocationManager
import channels.ChannelHolder
import io.flutter.plugin.common.MethodChannel
import io.socket.thread.EventThread
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.Pref
import tracking.RequestData
import tracking.SocketHandler
import tracking.TripDataParams

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val phone = Phone()

    @Test
    fun stopSyncsSendsTheLastBatchAndTearsDown() = StandInServer().use { server ->
        val service = phone.start()
        phone.fix(12.9716, 77.5946)
        server.await("TRIP ")
        // Plants one offline record with no points, so the stop can be seen sending it.
        val trip = TripDataParams(7, "start", true, mutableSetOf(), 31).toJson()!!
        Pref.setOfflineData(phone.app, service.gson.toJson(listOf(RequestData("https://api.tracking.example/api/v1/addN", "start", true, trip))))

        phone.stop()
        // await passes over earlier lines, so the order matters: the offline record is the first
        // TRIP after the stop and the fix at 12.9716 is the next.
        assertTrue(server.await("TRIP ").contains("\"offline\":true,\"points\":[]"))
        assertTrue(server.await("TRIP ").contains("\"points\":[[12.9716,77.5946,true]]"))
        assertTrue(phone.dataLog().contains("Stop Service Triggered"))
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Teardown: distance back to 0, no GPS listeners, no receivers and the wake lock released.
        assertEquals(0f, Pref.getPrefs(phone.app).getFloat("distance", -1f))
        assertTrue(shadowOf(phone.app.getSystemService(LocationManager::class.java)).getLocationUpdateListeners().isEmpty())
        assertTrue(shadowOf(phone.app).registeredReceivers.isEmpty())
        assertFalse(service.wakeLock!!.isHeld)
        server.await("SOCKET DISCONNECTED")
        // The client marks itself closed on its event thread, in the task that sent the disconnect.
        assertFalse(FutureTask { SocketHandler.mSocket.connected() }.also { EventThread.exec(it) }.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun gpsSwitchedOffAndOn() = StandInServer().use {
        val service = phone.start()
        phone.gps(false)
        assertEquals("LOCATION OFF", service.status)
        phone.gps(true)
        assertEquals("LOGGED-IN", service.status)
        // The regex requires the OFF line to come before the ON line.
        assertTrue(phone.dataLog().contains(Regex("GPS OFF\n.*GPS ON\n")))
    }

    @Test
    fun removedTaskSchedulesARestart() = StandInServer().use {
        phone.start()
        // Removing the task leaves an alarm that starts EndlessService again 1000 ms later.
        assertEquals("type 3, in 1000 ms, starts com.valvazo.vendor_driver_app.EndlessService", phone.swipe())
        assertTrue(phone.dataLog().contains("onServiceKilled"))
    }

    @Test
    fun uiIsToldTheServiceStatus() = StandInServer().use {
        phone.start()
        val calls = mutableListOf<String>()
        // Replaces the channel after start, so only the calls from the next start and the destroy
        // are recorded.
        ChannelHolder.methodChannel = object : MethodChannel("ui") {
            override fun invokeMethod(method: String, arguments: Any?, callback: Any?) {
                calls += "$method $arguments"
            }
        }
        // A second start command reports true and destroy reports false.
        phone.controller.startCommand(0, 2)
        phone.controller.destroy()
        assertEquals(listOf("serviceStatus true", "serviceStatus false"), calls)
    }
}
