// Stand-in for Facebook's GraphResponse: the JSON a GraphRequest was answered with, or its error.
package com.facebook

import org.json.JSONObject

/**
 * Facebook's error is a FacebookRequestError, not an exception.
 */
class GraphResponse(val request: GraphRequest, val jsonObject: JSONObject?, val error: FacebookException?)
