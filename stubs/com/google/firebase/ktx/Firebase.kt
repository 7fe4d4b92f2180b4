// Stand-in for Firebase's Firebase (ktx): the receiver of the `messaging` extension.
package com.google.firebase.ktx

object Firebase
