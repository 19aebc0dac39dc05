// Stand-in for the helper that posts a task to the main thread, handing on to Android's main Looper.
package org.chromium.base

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    fun postOnUiThread(task: Runnable) {
        Handler(Looper.getMainLooper()).post(task)
    }
}
