// Stand-in for Facebook's FacebookException: an error of a Facebook call.
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)
