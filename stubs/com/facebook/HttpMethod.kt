// Stand-in for Facebook's HttpMethod: the method of a GraphRequest.
package com.facebook

enum class HttpMethod {
    /**
     * Facebook's HttpMethod also has POST and DELETE.
     */
    GET
}
