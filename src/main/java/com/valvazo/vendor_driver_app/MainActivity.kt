package com.valvazo.vendor_driver_app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import channels.ChannelHolder
import io.flutter.plugin.common.MethodChannel

/** The start: creates the channel to the UI and starts the tracking service in the foreground. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ChannelHolder.methodChannel = MethodChannel("com.valvazo.vendor_driver_app/service")
        ContextCompat.startForegroundService(this, Intent(this, EndlessService::class.java))
    }
}
