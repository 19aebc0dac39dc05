/*
 * Runs a sticky foreground service that collects location points, shows sync status in an ongoing
 * notification and hands batches of points to upload tasks, keeping failed batches as offline
 * records in preferences. onCreate registers the provider-change and stop receivers, creates the
 * notification channel and enters the foreground. onStartCommand then opens the socket, restores
 * saved points for the same user and, on its first run only, takes a wake lock, registers a
 * network callback and asks for a first fix. That first fix calls processLocation(false, true),
 * which registers the GPS tracking listener. pendingRecords is the shared buffer: processLocation
 * fills it and puts it into TripDataParams, and saveOfflineData moves it into offlineRecords when
 * an upload fails.
 */
package com.valvazo.vendor_driver_app

import callbacks.LocationUpdateCallback

import channels.ChannelHolder

import logging.log

import notifications.NotificationHolder

import storage.Pref

import support.ListenerHolder

import tracking.Api
import tracking.DriverIdFetchTask
import tracking.FallbackLocationListener
import tracking.LocationPoint
import tracking.NetworkStateCallback
import tracking.RequestData
import tracking.RequestDataListType
import tracking.ServiceReceiver
import tracking.ServiceState
import tracking.SocketDisconnectListener
import tracking.SocketHandler
import tracking.StopSyncTask
import tracking.TrackingLocationListener
import tracking.TripDataParams
import tracking.TripDataParamsType
import tracking.TripDataUploadTask

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit

import com.google.android.gms.location.LocationServices

import com.google.gson.Gson

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.ConcurrentModificationException
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import io.socket.client.IO

import org.chromium.base.ThreadUtils

class EndlessService : Service() {
    /**
     * Companion values are process-wide and reachable from other classes without a service
     * reference. serviceRunning gates the one-second retry loop in requestCurrentLocation, and
     * notificationSuppressed gates the notify call in processLocation.
     */
    companion object {
        var tripActive = false
        var notificationSuppressed = false
        var serviceRunning = false
        var defaultStatus = "-"

        val sharedGson = Gson()

        /**
         * Replaced as a whole from preferences on each processLocation call, then appended to and
         * written back as JSON by saveOfflineData, so after each save the list in memory matches
         * the stored string.
         */
        var offlineRecords: ArrayList<RequestData> = ArrayList()
    }
    /**
     * A partial wake lock taken once in onStartCommand's first-run branch and released in
     * onDestroy. It stays null until then.
     */
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Guards onStartCommand's one-time setup, so repeated start commands on the same instance take
     * no second wake lock and register no second network callback.
     */
    var foregroundStarted = false

    var notificationBuilder: Notification.Builder? = null

    var locationManager: LocationManager? = null
    /**
     * The fix processLocation works from. While it is null, processLocation only reloads the
     * offline records and returns.
     */
    var lastLocation: Location? = null
    var bestLocation: Location? = null
    /**
     * Set to "LOGGED-IN" by onStartCommand and to "LOCATION OFF" by processLocation when GPS is
     * disabled. It is written into the offline log line.
     */
    var status:String?=null
    var unusedCounter = 0
    val gson = Gson()

    val channelId = "LOCATION SERVICE"
    private val notificationId = 2694

    val locationStateKey = "LOCATION STATE"
    val maxAttempts = 2
    /**
     * In metres. A non-stop batch whose summed point-to-point distance is below this value is
     * logged as discarded and is not uploaded; for example, gaps of 6 m and 5 m sum to 11 m, which
     * is under 15.
     */
    val distanceThreshold = 15
    /**
     * Shown in the notification text and title. saveOfflineData overwrites it with the failure
     * text.
     */
    var apiStatus = "-"

    /**
     * Nullable, but processLocation's stop branch force-unwraps it, so it must not be set to null.
     */
    var distance : Double? = 0.0

    /**
     * Points waiting for upload. Because it is a set, a point equal (by LocationPoint's equality)
     * to one already held is not added again. onStartCommand may replace it with restored points,
     * and saveOfflineData clears it after persisting.
     */
    var pendingRecords: MutableSet<LocationPoint> = mutableSetOf()

    /**
     * Holds the GPS tracking listener. processLocation registers a new one only while this is
     * null, and onDestroy removes the listener and nulls it.
     */
    val listenerHolder = ListenerHolder(5)

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy, so the two calls
     * must stay paired.
     */
    val providerReceiver = ServiceReceiver(this, 0)
    val stopReceiver = ServiceReceiver(this, 1)
    /**
     * Index 0 is used for network-provider updates and index 1 for GPS updates in the pre-R path
     * of requestCurrentLocation. onDestroy removes both.
     */
    val fallbackListeners = listOf(FallbackLocationListener(0), FallbackLocationListener(1))
    /**
     * Set only on the first start command and unregistered in onDestroy only when it was set.
     */
    var networkCallback: NetworkStateCallback? = null

    /**
     * Persists the current pending points as one offline request. It builds a log line from the
     * current state, marks each point offline, wraps the points in a TripDataParams flagged true,
     * appends a RequestData and rewrites the whole list to preferences. Callers pass either an
     * exception or a non-200 status code. The stored request uses tripData.startTime, while the
     * body uses startTime.
     */
    suspend fun saveOfflineData(e: Exception?, startTime: String, batteryLevel: Int, tripData: TripDataParams, statusCode: Int?) {
        var record: RequestData? = null
        try {
            val format = "ADDING OFFLINE DATA --  ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())}," +
                    "${lastLocation?.latitude}," +
                    "${lastLocation?.longitude}," +
                    "${distance},$apiStatus," +
                    "$batteryLevel%,$status,0"

            // With a null e and statusCode 500, the text ends "...,0Status code not 200 500 --
            // Adding Offline Data". With a non-null e, the exception message is appended directly
            // after the trailing 0.
            val dataText = if (e != null) format + e.message else format + "Status code not 200 $statusCode -- Adding Offline Data"

            Pref.addData(applicationContext, dataText)

            if (e != null) log(e.message.toString())

            log("TRIP DATA UPLOAD ERROR ")

            apiStatus = "\uD83D\uDE14 - Failed - \uD83D\uDE14"

            // Points are flagged before they are serialised, so the stored batch carries the
            // offline mark.
            pendingRecords.forEach { it.markOffline() }

            val body = TripDataParams(
                Pref.getUserId(applicationContext), startTime, true, pendingRecords, Pref.getDriverId(applicationContext)
            )

            // The record is captured through also, so the ConcurrentModificationException handler
            // can remove exactly this entry before retrying and does not store it twice.
            offlineRecords.add(
                RequestData(
                    "https://api.tracking.example/api/v1/addN",
                    tripData.startTime,
                    true,
                    body.toJson()!!
                ).also { record = it }
            )

            // The full list is rewritten each time, not only the new record, so the stored JSON
            // always matches offlineRecords.
            Pref.setOfflineData(applicationContext, gson.toJson(offlineRecords))

            // Cleared only after the list is persisted. If anything above throws, the points stay
            // in place for the retry.
            pendingRecords.clear()

            // Toasts need the main thread, and this suspend function may run elsewhere, so the
            // toast is posted to the UI thread.
            ThreadUtils.postOnUiThread { Toast.makeText(applicationContext, "Offline data saved", Toast.LENGTH_SHORT).show() }
            log("OFFLINE DATA SAVED -- ${offlineRecords.size}")
        } catch (e1: ConcurrentModificationException) {
            // On ConcurrentModificationException the record added here is taken out again and the
            // whole save is repeated with the same arguments. The caught exception is passed as e,
            // so the retry's log line carries its message.
            record?.let { offlineRecords.remove(it) }
            saveOfflineData(e1, startTime, batteryLevel, tripData, statusCode)
        }
    }

    /**
     * Handles one location event, with the flags choosing the case. actStart adds a fresh point,
     * sends it over the socket and registers tracking if no listener exists yet. imAwake without
     * actStart adds a stop point and then runs StopSyncTask blocking. With both flags false, the
     * batch distance is checked and small batches are discarded. Whatever is not discarded is
     * uploaded through TripDataUploadTask when a driver id exists, or through DriverIdFetchTask
     * otherwise.
     */
    fun processLocation(imAwake: Boolean, actStart: Boolean) {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val currentDate = dateFormat.format(Date())

        // Offline records are reloaded on every call. When nothing is stored, a fresh list is
        // used.
        val data = Pref.getOfflineData(applicationContext)
        val type: Type = RequestDataListType().type

        if (data.isEmpty()) {
            offlineRecords =  ArrayList()
        } else {
            offlineRecords = gson.fromJson(data, type)
        }

        // Everything below needs a fix; without one, the call ends after the reload.
        if (lastLocation != null) {
            // Stays 0 below Lollipop, where the capacity property is not read.
            var batteryLevel=0

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
                batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            }
            val manager = getSystemService(LOCATION_SERVICE) as LocationManager
            // Only the GPS provider is checked. Nothing here resets status afterwards, so
            // "LOCATION OFF" stays until onStartCommand sets "LOGGED-IN" again.
            if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                this.status="LOCATION OFF"
            }

            // The notification shows the pending-record count while offline data is stored, and
            // otherwise the plain date with the API status. The builder comes from onCreate; the
            // force-unwrap throws if it was never set.
            if (Pref.getOfflineData(applicationContext).isNotEmpty()) {
                NotificationHolder.notificationBuilder!!.apply {
                    setStyle(
                        Notification.BigTextStyle()
                            .bigText("${offlineRecords.size} records need to be synchronised when you are connected to the Internet.")
                    )
                    setContentText("${offlineRecords.size} records need to be synchronised when you are connected to the Internet.")
                    setContentTitle("$currentDate (API: - $apiStatus)")
                }
            } else {
                NotificationHolder.notificationBuilder!!.apply {
                    setStyle(null)
                    setContentTitle("TracKonnect")
                    setContentText("$currentDate (API: - $apiStatus)")
                }

            }

            // When notifications are suppressed the builder is still updated, so the next posted
            // notification shows current text.
            if(notificationSuppressed.not()) NotificationHolder.notificationManager!!.notify(notificationId, NotificationHolder.notificationBuilder!!.build())

            if(actStart.not()) {
                if(imAwake) {
                    val dataText =
                        "${
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                            Date()
                        )
                    },${
                        lastLocation?.latitude
                    },${
                        lastLocation?.longitude
                    } -- Stop Service Triggered -- LocData -- ${pendingRecords.size}"
                    log("From Stop Service")
                    Pref.addData(applicationContext, dataText)

                    // The stop point takes the in-memory distance, whereas the start point further
                    // down reads the stored "distance" preference.
                    pendingRecords.add(LocationPoint(
                        lastLocation,
                        lastLocation?.latitude,
                        lastLocation?.longitude,
                        Date().time,
                        lastLocation?.speed,
                        this.distance!!,

                        try {
                            val packageInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
                            packageInfo.versionName + "-" + packageInfo.versionCode
                        } catch (e: Exception) {
                            null
                        },
                         batteryLevel,
                        true

                    ))

                } else {
                    // Sum of the distances between consecutive pending points
                    var totalDistance = 0.0
                    // With points A, B and C, i=0 adds A→B, i=1 adds B→C, and i=2 adds nothing.
                    // Iteration follows insertion order, and each point's location must be
                    // non-null.
                    for (i in pendingRecords.indices) {
                        if (i < pendingRecords.size - 1) {
                            val location1 = pendingRecords.elementAt(i).location!!
                            val location2 = pendingRecords.elementAt(i + 1).location!!
                            totalDistance += location1.distanceTo(location2)
                        }

                        log(i.toString())
                    }

                    val discardDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

                    log("CALCULATED DISTANCE :  $totalDistance")

                    // Returns before the upload, so the pending points are kept. The next non-stop
                    // call then sums over the larger set.
                    if (totalDistance < distanceThreshold) {
                        val dataText =
                            "${
                            discardDate
                        },${
                            lastLocation?.latitude
                        },${
                            lastLocation?.longitude
                        },Distance -> ${
                            this.distance
                        } m, Speed -> ${
                            (lastLocation?.speed!! * 3600 / 1000)
                        } Km/h,$apiStatus {Discarded-Data} ${pendingRecords.size}"

                        Pref.addData(applicationContext, dataText)

                        return
                    }
                }
            } else if(listenerHolder.listener==null) {
                log("Start Tracking")
                val updateCallback = LocationUpdateCallback(this, 5)
                val locationManager = applicationContext.getSystemService(LOCATION_SERVICE) as LocationManager
                val locationListener =  TrackingLocationListener(updateCallback)
                // The listener is stored before the request, so a later call sees it as non-null
                // and does not register a second one.
                listenerHolder.listener=locationListener
                // GPS updates every 5000 ms with no minimum distance.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    5000,
                    0f,
                    locationListener
                )
            }
            // The start time carries a numeric zone offset from the pattern's Z, such as "+0530",
            // formatted in the device's default zone.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault())

            simpleDateFormat.timeZone = TimeZone.getDefault()

            val formattedStartTime = simpleDateFormat.format(Date())


            val body = TripDataParams(
                Pref.getUserId(applicationContext), formattedStartTime, false, pendingRecords, Pref.getDriverId(applicationContext)
            )

            if(actStart) {

                log("AND VERSION ${Build.VERSION.RELEASE}")

                val sp = Pref.getPrefs(applicationContext)

                // The distance comes from the stored "distance" float, defaulting to 0, which
                // onDestroy resets through Pref.setDistance.
                val point = LocationPoint(lastLocation, lastLocation?.latitude, lastLocation?.longitude, Date().time, lastLocation?.speed,sp.getFloat("distance", 0.0f).toDouble(),
                    try {
                        val packageInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
                        packageInfo.versionName + "-" + packageInfo.versionCode
                    } catch (e: Exception) {
                        null
                    },
                    batteryLevel,
                    true
                )

                pendingRecords.add(point)

                // If no vendor id is stored, -1 is sent as the string "-1".
                SocketHandler.sendLocation(
                    point,
                    sp.getInt("vendor_id", -1).toString(),
                    Pref.getUserId(applicationContext).toString()
                )
            }

            if(imAwake) {
                // runBlocking holds the calling thread until StopSyncTask finishes, so the upload
                // below starts only afterwards.
                runBlocking(block = StopSyncTask(this, null))
            }

            log("TRIP DATA -- ${body.toJson()}")


            // A driver id of -1 is treated as not yet fetched.
            if(Pref.getDriverId(applicationContext)!=-1) {
                // GlobalScope is not tied to the service lifecycle, so the upload can outlive
                // onDestroy. processLocation returns without waiting for it.
                GlobalScope.launch(
                    block = TripDataUploadTask(
                        body,
                        this,
                        currentDate,
                        batteryLevel,
                        imAwake,
                        formattedStartTime,
                        null
                    )
                )
            } else {
                log(" -- DRIVER ID NOT FETCHED -- ")
                // Unlike the upload launch above, the fetch runs blocking on the caller's thread.
                runBlocking(
                    block = DriverIdFetchTask(
                        this,
                        formattedStartTime,
                        batteryLevel,
                        body,
                        null
                    )
                )
            }
        }
    }

    /**
     * Marks the service as running, rebuilds the socket, restores saved points and logs the start.
     * The wake lock, network callback and first location request run only on this instance's first
     * start command. START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        log("onStartCommand executed with startId: $startId")

        serviceRunning = true

        // Reports the running state to the method channel if one is set; onDestroy sends false.
        ChannelHolder.methodChannel?.invokeMethod("serviceStatus", true, null)

        // The device's ANDROID_ID is sent as deviceId in the socket's auth map.
        val deviceId = Settings.Secure.getString(
            this.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        synchronized(SocketHandler) {
            try {
                val options = IO.Options().apply {
                    auth = mapOf(
                        Pair("deviceId", deviceId)
                    )
                    path = "/api/v1/socket.io/"
                    reconnectionAttempts = 3
                    transports = arrayOf("websocket")
                }

                // The old connection is closed before mSocket is replaced, so a repeated start
                // command does not leave an earlier socket open. Setup errors are printed, and the
                // method continues.
                SocketHandler.closeConnection()
                SocketHandler.mSocket = IO.socket(Api.url(Api.ORIGIN), options)

                // Only the "disconnect" event gets a listener here.
                SocketHandler.mSocket.on("disconnect", SocketDisconnectListener())

            } catch (e: Exception) {
                println("SOCKET SETUP ERROR -- $e")
            }
        }

        synchronized(SocketHandler) {
                // Connects only when not already connected, inside the same lock used for setup.
                if (SocketHandler.mSocket.connected().not()) SocketHandler.mSocket.connect()

        }

        notificationSuppressed = false

        // Restores points saved under "locData". They replace pendingRecords only when the stored
        // userId matches the current user; otherwise the current set is kept.
        if(Pref.getPrefs(applicationContext).getString("locData", "").toString().isNotEmpty()) {

            log("SAVED RECORDS FOUND")

            val type: Type = TripDataParamsType().type

            val fetchedData =
                Pref.getPrefs(applicationContext).getString("locData", "").toString()

            val data: TripDataParams = gson.fromJson(fetchedData, type)

            if (data.userId == Pref.getUserId(applicationContext)) {
                pendingRecords = data.locations
            }
        }

        val dataText =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                Date()
            ) + " -- onStartCommand"

        Pref.addData(this, dataText)

        status = "LOGGED-IN"

        // Check if the foreground service task has already been started
        if (!foregroundStarted) {


            log("Starting the foreground service task")

            foregroundStarted = true

            ServiceState.STOPPED.apply {

                val sharedPreferences =
                    Pref.getPrefs(this@EndlessService)
                // Writes "STARTED" under the SPYSERVICE_STATE preference key.
                sharedPreferences.edit { putString("SPYSERVICE_STATE", "STARTED") }
            }

            // The wake lock is acquired with no timeout and held until onDestroy releases it.
            wakeLock =
                (getSystemService(Context.POWER_SERVICE) as PowerManager).run {
                    newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EndlessService::lock")
                        .apply {
                            acquire()
                        }
                }


            locationManager = getSystemService(LOCATION_SERVICE) as LocationManager

            LocationServices.getFusedLocationProviderClient(this)

            (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
                .registerDefaultNetworkCallback(NetworkStateCallback(
                    this@EndlessService, 0
                ).also { networkCallback = it })

            // Asks for the first fix once per instance. The tracking listener is then registered
            // through processLocation(false, true).
            requestCurrentLocation()
        }

        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager

        LocationServices.getFusedLocationProviderClient(this)

        return START_STICKY
    }

    /**
     * On API 30 and above, a one-shot GPS fix is delivered on the main executor, sets lastLocation
     * and starts tracking through processLocation(false, true). Below that, the last known fused or
     * best-provider fix is tried first. If both are empty, network and GPS listeners are registered,
     * and the call is repeated 1 s later on the main looper, while the service runs, until a fix
     * exists. It then starts tracking through processLocation(false, true).
     */
    @SuppressLint("MissingPermission")
    fun requestCurrentLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Sleeps the calling thread for 1 s. When reached from onStartCommand, that is the
            // main thread.
            Thread.sleep(1000)
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
            }
           // The result is delivered on the main executor. A null fix leaves lastLocation null, so
           // processLocation only reloads offline records.
           locationManager?.getCurrentLocation(
                LocationManager.GPS_PROVIDER,
                null,
                application.mainExecutor
            ) {
                lastLocation = it
                processLocation(false, true)
            }
        } else {
            var foundLocation: Location? = null
            var bestProvider: String? = null
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Uses an empty Criteria with enabledOnly false, so a disabled provider may be
                // chosen.
                bestProvider = locationManager?.getBestProvider(Criteria(), false)
                bestLocation = locationManager?.getLastKnownLocation(LocationManager.FUSED_PROVIDER)
                if (bestLocation == null) {
                    bestLocation = locationManager?.getLastKnownLocation(bestProvider!!)
                }
                if (bestLocation == null) {
                    // The fallback listeners keep receiving updates every 1000 ms until onDestroy
                    // removes them. Registering the same listener objects on a retry replaces
                    // their earlier registration.
                    if (locationManager == null) locationManager =
                        getSystemService(LOCATION_SERVICE) as LocationManager
                    if (locationManager != null) {
                        try {
                            //Request location updates:
                            locationManager?.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 1000L,
                                0.0f, fallbackListeners[0]
                            )
                        } catch (ex: SecurityException) {
                            log("fail to request location update, ignore" + ex.message)
                        } catch (ex: IllegalArgumentException) {
                            log("provider does not exist " + ex.message)
                        }
                        try {
                            locationManager?.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER, 1000L,
                                0.0f, fallbackListeners[1]
                            )
                        } catch (ex: SecurityException) {
                            log("fail to request location update, ignore" + ex.message)
                        } catch (ex: IllegalArgumentException) {
                            log("provider does not exist " + ex.message)
                        }
                    }
                }
                log("SPEED : " + bestLocation?.speed)
                log("${bestLocation?.latitude} - ${bestLocation?.longitude}")
                foundLocation = bestLocation
            }
            // Without the location permission, foundLocation stays null and the one-second retry
            // loop continues.
            lastLocation = foundLocation
            if (foundLocation == null) {
                // The retry stops once onDestroy clears serviceRunning.
                Handler(mainLooper).postDelayed({ if (serviceRunning) requestCurrentLocation() }, 1000)
            } else {
                processLocation(false, true)
            }
        }
    }

    /**
     * Releases what onCreate and onStartCommand set up: location listeners, the network callback,
     * the wake lock and the receivers. It then clears serviceRunning, closes a connected socket
     * and reports false on the method channel.
     */
    override fun onDestroy() {
        locationManager?.let { manager -> listenerHolder.listener?.let { manager.removeUpdates(it) } }

        // Resets the stored distance, so the next start point begins from 0.
        Pref.setDistance(applicationContext, 0.0f)


        listenerHolder.listener = null
        locationManager?.let { manager -> fallbackListeners.forEach { manager.removeUpdates(it) } }
        networkCallback?.let { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        wakeLock?.release()

        // unregisterReceiver throws for a receiver that is not registered; both are registered in
        // onCreate.
        unregisterReceiver(stopReceiver)
        unregisterReceiver(providerReceiver)

        serviceRunning = false

        // The socket reference is read under the lock, and the connection is closed only while it
        // is connected.
        val socket = synchronized(SocketHandler) { SocketHandler.mSocket }
        if (socket.connected())
            SocketHandler.closeConnection()

        ChannelHolder.methodChannel?.invokeMethod("serviceStatus", false, null)

        super.onDestroy()
        log("The service has been destroyed".uppercase())
    }

    /**
     * Binding is not supported; the service is used only in started mode.
     */
    override fun onBind(intent: Intent): IBinder? {
        log("Some component want to bind with the service")
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        val dataText =
            "${
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                    Date()
                )
            } -- onServiceKilled"

        // The removal is logged before the restart alarm is scheduled.
        Pref.addData(this, dataText)

        // Restart the service one second after the task is removed
        val restartServiceIntent = Intent(applicationContext, EndlessService::class.java).apply {
            setPackage(packageName)
        }

        // Request code 1 with FLAG_ONE_SHOT means the pending intent can be sent only once.
        val restartServicePendingIntent = PendingIntent.getService(this,
            1, restartServiceIntent,PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        val alarmService = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME does not wake the device, so while the device sleeps the restart waits
        // until it wakes.
        alarmService.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 1000,
            restartServicePendingIntent)

    }

    override fun onCreate() {
        super.onCreate()

        // Receives provider enable and disable broadcasts for as long as the service lives.
        registerReceiver(providerReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))

        // Not exported, so the stop receiver does not receive broadcasts sent by other apps.
        ContextCompat.registerReceiver(this, stopReceiver, IntentFilter(
            "STOP_SERVICE"
        ),
            ContextCompat.RECEIVER_NOT_EXPORTED)

        "The service has been created".uppercase().also { log(it) }

        NotificationHolder.notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // depending on the Android API that we're dealing with we will have
        // to use a specific method to create the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel is high importance but silent, with no lights and no vibration. Creating
            // an existing channel id again does not change its importance.
            var notificationChannel =
                NotificationChannel(
                    channelId,
                    " Location Service",
                    NotificationManager.IMPORTANCE_HIGH

                ).apply {
                    description = " Location Service"
                    setSound(null, null)
                    enableLights(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    enableVibration(false)
                    setShowBadge(true)
                    vibrationPattern = longArrayOf(0, 0, 0, 0, 0)
                }
            NotificationHolder.notificationManager!!.createNotificationChannel(notificationChannel)
        }

        val flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        val resultPendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            flag
        )

        val builder = Notification.Builder(
            this,
            channelId
        )
        // Stored so processLocation can change its text and rebuild it. processLocation
        // force-unwraps it, and onCreate always runs before onStartCommand.
        NotificationHolder.notificationBuilder = builder

        // On S and above, the notification is additionally colorized and uses the large badge
        // icon.
        val notification = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                builder
                    .setContentTitle("TracKonnect")
                    .setContentText("")
                    .setContentIntent(resultPendingIntent)
                    .setSmallIcon(R.drawable.live_on)
                    .setColorized(true)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setBadgeIconType(Notification.BADGE_ICON_LARGE)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setTicker("Ticker text")
                    .build()
            }

            else -> {
                builder
                    .setContentTitle("TracKonnect")
                    .setContentText("")
                    .setContentIntent(resultPendingIntent)
                    .setSmallIcon(R.drawable.live_on)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setTicker("Ticker text")
                    .build()
            }
        }

        // On Q and above, the foreground start declares the location service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        else
            @Suppress("DEPRECATION")
            startForeground(notificationId, notification)
    }
}
