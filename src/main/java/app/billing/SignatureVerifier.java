/*
 * Checks that a string was signed with the private key matching a Base64-encoded public key.
 * verify rejects empty inputs, then parsePublicKey decodes the key as an X.509 encoded key spec
 * and verifySignature decodes the signature and runs the Signature engine over the data bytes.
 * Algorithm names and log messages are decrypted once when the class loads. Bad keys or signatures
 * yield false with a log line, while a missing algorithm is rethrown unchecked.
 */
package app.billing;

import StringLookup.StringDecryptor;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public final class SignatureVerifier {
    public static final String LOG_TAG = StringDecryptor.decrypt("", "");
    public static final String KEY_ALGORITHM = StringDecryptor.decrypt("", "");
    public static final String SIGNATURE_ALGORITHM = StringDecryptor.decrypt("", "");

    public static boolean verify(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty treats null and "" alike, so any null argument returns false here
        // instead of failing later.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.w(LOG_TAG, StringDecryptor.decrypt("", ""));
            return false;
        }

        try {
            PublicKey publicKey = parsePublicKey(base64PublicKey);
            Boolean success = verifySignature(publicKey, signedData, signature);
            return success;
        } catch (IOException e) {
            Log.e(LOG_TAG, StringDecryptor.decrypt("", "") + e.getMessage());
            return false;
        }
    }

    public static PublicKey parsePublicKey(String keyBase64) throws IOException {
        try {
            // Malformed Base64 in the key throws IllegalArgumentException, which neither this
            // method nor verify catches.
            byte[] publicKeyBytes = Base64.decode(keyBase64, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is rethrown unchecked, so callers get an exception rather than
            // false.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = StringDecryptor.decrypt("", "") + e;
            Log.w(LOG_TAG, msg);
            throw new IOException(msg);
        }
    }

    public static Boolean verifySignature(PublicKey publicKey, String signedData, String signatureBase64) {
        byte[] signatureBytes;
        try {
            // Unlike the key, malformed signature Base64 is caught and reported as false.
            signatureBytes = Base64.decode(signatureBase64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, StringDecryptor.decrypt("", ""));
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // getBytes() uses the default charset, so the data must be encoded the same way it was
            // when signed.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.w(LOG_TAG, StringDecryptor.decrypt("", ""));
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            // Key and engine errors are only logged and fall through to the final false.
            Log.e(LOG_TAG, StringDecryptor.decrypt("", ""));
        } catch (SignatureException e) {
            Log.e(LOG_TAG, StringDecryptor.decrypt("", ""));
        }
        return false;
    }
}
