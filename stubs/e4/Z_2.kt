// Thin adapter for kotlinx-coroutines' GlobalScope under the short name that the app reads: a.
package e4

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope

@OptIn(DelicateCoroutinesApi::class)
object Z_2 {
    val a: CoroutineScope = GlobalScope
}
