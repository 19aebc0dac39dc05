/*
 * Checks the offline path: failed driver lookups and failed uploads end up as stored RequestData
 * records, and those records are sent once the network comes back with a server listening.
 */
package com.valvazo.vendor_driver_app

import android.app.Notification
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import storage.Pref
import tracking.RequestData
import tracking.RequestDataListType

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    private val phone = Phone()

    @Suppress("UNCHECKED_CAST")
    private fun stored(): ArrayList<RequestData> = phone.service.gson.fromJson(Pref.getOfflineData(phone.app), RequestDataListType().type)

    private fun text() = phone.notification()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Starts the app with no server listening on its loopback port and gives it one fix. */
    private fun goOffline(): EndlessService {
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens there and
        // every request fails to connect.
        System.setProperty("tracking.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        val service = phone.start()
        phone.fix(12.9716, 77.5946)
        return service
    }

    @Test
    fun failedUploadIsKeptOffline() {
        val service = goOffline()
        val record = stored().single()
        // The stored URL keeps the https origin, because Api.url swaps in the loopback server only
        // when it sends.
        assertEquals(listOf("https://api.tracking.example/api/v1/addN", true), listOf(record.url, record.offline))
        assertTrue(record.body, record.body.contains("\"latitude\":12.9716") && !record.body.contains("\"online\":true"))
        assertTrue(service.pendingRecords.isEmpty())
        assertTrue(phone.dataLog().contains("ADDING OFFLINE DATA"))
        assertEquals("Offline data saved", ShadowToast.getTextOfLatestToast())

        phone.fix(12.9717, 77.5946)
        assertEquals("1 records need to be synchronised when you are connected to the Internet.", text())
    }

    @Test
    fun refusedTripAndUnknownDriverAreKeptOffline() = StandInServer().use { server ->
        phone.start(user = 8, driver = null)
        // The server's users map knows only user 7, so the lookup for user 8 answers 404.
        phone.fix(12.9716, 77.5946)
        assertEquals("DRIVER 8 unknown", server.await("DRIVER "))
        assertTrue(phone.dataLog().contains("Status code not 200 404"))

        // User -1 is expected to make the server refuse the trip with 400.
        phone.start(user = -1)
        phone.fix(12.9716, 77.5946)
        server.await("TRIP REFUSED")
        assertTrue(phone.dataLog().contains("Status code not 200 400"))
        // One record from each failure.
        assertEquals(2, stored().size)
    }

    @Test
    fun offlineRecordsAreSentWhenTheNetworkComesBack() {
        goOffline()
        // The network returns while nothing listens, so the record stays.
        phone.network()
        assertEquals(1, stored().size)

        StandInServer().use { server ->
            phone.network()
            // With the server up, the same record is sent and the store becomes "".
            assertTrue(server.await("TRIP ").contains("\"offline\":true"))
            assertEquals("", Pref.getOfflineData(phone.app))
            phone.fix(12.9717, 77.5946)
            assertEquals("TracKonnect", phone.notification()!!.extras.getCharSequence(Notification.EXTRA_TITLE))
        }
    }
}
