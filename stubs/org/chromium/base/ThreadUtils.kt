// Thin adapter for the helper that runs a task on the main thread (b), handing on to Android's
// main Looper.
package org.chromium.base

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    fun b(task: Runnable) {
        Handler(Looper.getMainLooper()).post(task)
    }
}
