// Thin adapter for kotlinx-coroutines' builders under the short names that the app calls:
// t = runBlocking, p = launch in the given scope.
package e4

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object D_2 {
    fun t(block: suspend CoroutineScope.() -> Unit) = runBlocking(block = block)

    fun p(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit) = scope.launch(block = block)
}
