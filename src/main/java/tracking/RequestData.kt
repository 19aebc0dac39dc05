package tracking

import com.google.gson.reflect.TypeToken

/** One offline record: a request that could not be sent, kept to be sent again. */
class RequestData(val url: String, val startTime: String, val offline: Boolean, val body: String)

class RequestDataListType : TypeToken<ArrayList<RequestData>>()
