// Stand-in for Facebook's GraphRequest: answers with the JSON a test set for its graph path (needs an access token), else with an error.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class GraphRequest @JvmOverloads constructor(
    val accessToken: AccessToken?,
    val graphPath: String,
    var parameters: Bundle = Bundle(),
    val httpMethod: HttpMethod = HttpMethod.GET,
    val callback: Callback? = null
) {

    var version: String? = null

    fun interface Callback {
        fun onCompleted(response: GraphResponse)
    }

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse?)
    }

    /** Answers the callback on the main thread. */
    fun executeAsync() {
        val json = if (accessToken != null) synchronized(answers) { answers[graphPath] } else null
        val error = if (json == null) FacebookException("no graph answer set for $graphPath") else null
        val response = GraphResponse(this, json, error)
        Handler(Looper.getMainLooper()).post { callback?.onCompleted(response) }
    }

    companion object {
        /** The graph path of [newMeRequest]. */
        const val ME_PATH = "me"

        private val answers = HashMap<String, JSONObject>()

        /** Sets (or with null clears) the JSON that requests for [graphPath] are answered with. */
        @JvmStatic
        fun setAnswer(graphPath: String, json: JSONObject?) {
            synchronized(answers) {
                if (json == null) answers.remove(graphPath) else answers[graphPath] = json
            }
        }

        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback): GraphRequest =
            GraphRequest(accessToken, ME_PATH, callback = Callback { response ->
                callback.onCompleted(response.jsonObject, response)
            })
    }
}
