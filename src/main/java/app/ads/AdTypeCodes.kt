/*
 * Maps six decrypted type keys to the numbers 1 to 6 and back. Each key is decrypted once, when
 * the object is first used.
 */
package app.ads

import StringLookup.StringDecryptor

object AdTypeCodes {
    val keyOne: String = StringDecryptor.decrypt("","")
    val keyTwo: String = StringDecryptor.decrypt("","")
    val keyThree: String = StringDecryptor.decrypt("","")
    val keyFour: String = StringDecryptor.decrypt("","")
    val keyFive: String = StringDecryptor.decrypt("","")
    val keySix: String = StringDecryptor.decrypt("","")

    /**
     * Any key not in the list maps to 0.
     */
    fun codeOf(adCode: String): Int = when (adCode) {
       keyOne -> 1
         keyTwo -> 2
        keyThree -> 3
        keyFour -> 4
        keyFive -> 5
        keySix -> 6
       else -> 0
    }

    /**
     * Not an exact inverse: 0 or any number outside 1 to 6 gives keyOne, so keyOf(codeOf(x)) is
     * keyOne for an unknown x.
     */
    fun keyOf(adCode: Int): String = when (adCode) {
        1 -> keyOne
        2 -> keyTwo
        3 -> keyThree
        4 -> keyFour
        5 -> keyFive
        6 -> keySix
        else -> keyOne
    }

}
