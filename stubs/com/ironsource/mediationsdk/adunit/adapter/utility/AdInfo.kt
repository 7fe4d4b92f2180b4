// Stand-in for IronSource's AdInfo: the ad an IronSource listener event is about (the code reads nothing from it).
package com.ironsource.mediationsdk.adunit.adapter.utility

class AdInfo
