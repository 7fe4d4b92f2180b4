// Stand-in for IronSource's IronSourceError: the code and message of a failed load or show.
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String)
