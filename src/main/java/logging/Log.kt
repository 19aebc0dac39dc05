package logging

import android.util.Log

/** Writes one line of the app's log under one tag. */
fun log(message: String) {
    Log.d("EndlessService", message)
}
