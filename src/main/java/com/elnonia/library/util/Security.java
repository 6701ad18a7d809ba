/*
 * Builds a request signature from parameter values. It joins them in sorted key order, appends an
 * optional nonce and a fixed suffix string, hashes the UTF-8 bytes with SHA-1 and Base64-encodes
 * the digest. The class is static-only.
 */
package com.elnonia.library.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public final class Security
{
    private Security()
    {
        // Throwing here also makes reflective instantiation fail.
        throw new UnsupportedOperationException();
    }

    public static String computeSignature(Map<String, String> params, String nonce) throws
        NoSuchAlgorithmException
    {
        ArrayList<String> keys = new ArrayList<String>(params.keySet());

        // Concatenate values in sorted key order
        StringBuilder stringBuilder = new StringBuilder();

        // Keys use natural String order, so uppercase sorts before lowercase. For example, {b:"2",
        // a:"1"} with nonce "n" hashes "12n" plus the suffix; the keys themselves are not hashed.
        // A null value appends the text "null".
        Collections.sort(keys);
        for (String key : keys) {
            stringBuilder.append(params.get(key));
        }

        // A null nonce adds nothing, so it signs the same as an empty nonce.
        if (nonce != null) {
            stringBuilder.append(nonce);
        }

        // Append the shared secret at the end
        stringBuilder.append("SHARED_SECRET_PLACEHOLDER");

        byte[] bytes = stringBuilder.toString().getBytes(StandardCharsets.UTF_8);

        // Hash the string
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        messageDigest.update(bytes);
        // SHA-1 yields 20 bytes, which NO_WRAP Base64 turns into a 28-character string with no
        // newline.
        byte[] derivedBytes = messageDigest.digest();

        // Encode the result as Base64 without line breaks
        return Base64.encodeToString(derivedBytes, Base64.NO_WRAP);
    }

}
