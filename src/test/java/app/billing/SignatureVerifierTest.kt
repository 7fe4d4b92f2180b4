/*
 * Checks SignatureVerifier against a freshly generated public key. verify refuses a null or empty
 * key, data or signature. verifySignature returns false for a signature that is not Base64 and
 * throws a RuntimeException wrapping NoSuchAlgorithmException once decoding succeeds.
 */
package app.billing

import android.util.Base64
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignatureVerifierTest {

    /**
     * One 1024-bit key is generated per test instance, and only its public half is used.
     */
    private val key = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair().public

    @Test
    fun emptyInputsAreRefused() {
        val encoded = Base64.encodeToString(key.encoded, Base64.NO_WRAP)
        assertFalse(SignatureVerifier.verify(null, "{}", "c2ln"))
        assertFalse(SignatureVerifier.verify("", "{}", "c2ln"))
        assertFalse(SignatureVerifier.verify(encoded, "", "c2ln"))
        assertFalse(SignatureVerifier.verify(encoded, "{}", null))
        assertFalse(SignatureVerifier.verify(encoded, "{}", ""))
    }

    @Test
    fun signatureCheckStopsOnTheHiddenAlgorithmNames() {
        assertFalse(SignatureVerifier.verifySignature(key, "{}", "not base64!"))
        // This signature decodes as Base64, so the check gets past decoding and fails when the
        // algorithm is looked up.
        val e = assertThrows(RuntimeException::class.java) { SignatureVerifier.verifySignature(key, "{}", "c2ln") }
        assertTrue(e.cause is NoSuchAlgorithmException)
    }
}
