// Thin adapter for Gson (com.google.code.gson:gson) under the short names that the app calls:
// e = toJson, b = fromJson.
package t2

import com.google.gson.Gson
import java.lang.reflect.Type

class m_2 {
    private val gson = Gson()

    fun e(src: Any?): String = gson.toJson(src)

    fun b(json: String, type: Type): Any? = gson.fromJson(json, type)
}
