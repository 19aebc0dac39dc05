package com.valvazo.vendor_driver_app

import android.app.Notification
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @Test
    fun startTracking() = StandInServer().use { server ->
        val phone = Phone()
        val service = phone.start()
        phone.fix(12.9716, 77.5946)

        val notification = phone.notification()
        assertEquals("TracKonnect", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.live_on, notification.smallIcon.resId)
        assertEquals(shadowOf(phone.app.getSystemService(LocationManager::class.java)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER), listOf(service.listenerHolder.listener))
        val trip = server.await("TRIP ")
        assertTrue(trip, trip.contains("\"userId\":7,\"driverId\":31") && trip.contains("[[12.9716,77.5946,true]]"))
    }
}
