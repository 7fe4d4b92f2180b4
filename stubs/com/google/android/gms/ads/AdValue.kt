// Stand-in for Google Mobile Ads' AdValue: the revenue of a paid event, in micros of a currency.
package com.google.android.gms.ads

class AdValue(val valueMicros: Long, val currencyCode: String)
