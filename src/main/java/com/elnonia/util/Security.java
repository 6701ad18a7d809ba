/*
 * Decides whether an installed package is signed by an accepted certificate, and builds a keyed
 * SHA-1 hash over request parameters. getSignatureHashes reads a package's signing certificates,
 * hashes each with SHA-256 and formats it as colon-separated uppercase hex. isAuthorized then
 * matches those strings against FINGERPRINT_WHITELIST. computeHash stands on its own and shares no
 * state with the signature path.
 */
package com.elnonia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public final class Security {
	// SHA-256 fingerprints of the signing certificates that are accepted
	private static final HashSet<String> FINGERPRINT_WHITELIST;

	static {
		// Entries must use the exact format produced by toHexStringWithColons, uppercase with
		// colons, because the lookup is a plain string match.
		FINGERPRINT_WHITELIST = new HashSet<>(Arrays.asList(
				"0C:F8:67:2B:2D:DE:20:CD:EF:A3:D7:DF:BC:97:DF:93:00:AB:7C:34:68:1B:8E:DB:27:A0:E3:2E:47:79:51:3B",
				"CF:E7:7E:48:E3:AE:E6:C4:9D:EF:0E:79:ED:68:17:BA:6C:7A:61:3A:31:04:B0:D9:5A:84:91:4A:75:CB:D2:A9",
				"A6:16:67:A9:B0:D2:9A:9B:36:32:AC:36:61:9B:53:AC:6B:03:3A:0B:D6:E8:4D:8D:F1:22:8C:91:F9:6D:DE:12",
				"A3:0E:92:66:95:E9:05:31:52:CF:55:C4:21:57:17:D6:6E:A9:B3:F8:6D:E6:51:A3:AA:26:57:6E:6B:2B:BC:1D",
				"43:63:77:B5:F6:5D:36:2E:53:F6:4C:FE:28:3E:5B:62:AE:DE:DE:0D:A7:77:B8:23:48:32:22:83:EC:A5:F9:00",
				"87:42:9F:AE:AF:7F:1D:63:DA:AD:10:88:8D:1D:2B:F4:6D:05:9E:4F:65:1E:91:CE:36:C8:85:DE:BF:26:EF:CB",
				"CE:33:3E:71:17:89:27:8A:6D:54:34:A8:A9:3E:80:02:FB:1D:3B:02:62:4D:00:03:98:09:8C:7D:72:45:2D:03",
				"EF:27:90:9D:03:20:92:F1:77:89:57:E6:24:CE:E7:DB:55:52:09:5E:BD:25:14:A2:18:E2:C2:F0:6F:B4:1D:C8",
				"52:FB:14:C1:F7:B1:31:86:D4:4C:32:9C:F7:65:21:34:07:15:6B:68:81:8D:FA:C7:F3:F1:D1:CB:1D:8D:24:EB",
				"E8:49:4B:2E:3A:39:B9:9E:D4:BB:DC:7A:8F:A4:BE:07:3D:C7:0D:B3:FA:8E:D7:2B:F2:92:3D:47:4C:89:43:8C"
		));
	}

	private Security() {
		// Throwing here also stops instantiation through reflection, since the class only holds
		// static helpers.
		throw new UnsupportedOperationException();
	}

	public static String computeHash(final Map<String, String> params, final String nonce) {
		final ArrayList<String> keys = new ArrayList<>(params.keySet());

		final StringBuilder builder = new StringBuilder();
		// Sorting the keys makes the result independent of map iteration order: {b:"2", a:"1"}
		// with nonce "n" hashes "12n" followed by the fixed suffix.
		Collections.sort(keys);
		for (final String paramKey : keys) {
			// Only values are concatenated, not keys, so values with different key boundaries can
			// produce the same input string.
			builder.append(params.get(paramKey));
		}

		if (nonce != null) {
			builder.append(nonce);
		}

		builder.append("YOUR_HASH_KEY");
		final byte[] bytes = builder.toString().getBytes(StandardCharsets.UTF_8);

		try {
			final MessageDigest algorithm = MessageDigest.getInstance("SHA-1");
			algorithm.update(bytes);
			return Base64.encodeToString(algorithm.digest(), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// An empty string is returned only if SHA-1 is unavailable.
		return "";
	}

	public static ArrayList<String> getSignatureHashes(final Context context, final String packageName) {
		final ArrayList<String> hashes = new ArrayList<>();

		try {
			PackageInfo packageInfo;

			final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			final int sdkVersion = Build.VERSION.SDK_INT;
			// On API 28 and above, the older GET_SIGNATURES flag is replaced by signingInfo, so
			// both the flag and the field read must follow the same branch.
			if(sdkVersion >= Build.VERSION_CODES.P){
				packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
			}else{
				packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			}

			Signature[] signatures;
			if(sdkVersion >= Build.VERSION_CODES.P){
				signatures = packageInfo.signingInfo.getApkContentsSigners();
			}else{
				signatures = packageInfo.signatures;
			}

			for (final Signature signature: signatures) {
				// digest() resets the MessageDigest, so one instance is reused safely for each
				// certificate.
				final byte[] digest = messageDigest.digest(signature.toByteArray());
				hashes.add(toHexStringWithColons(digest));
			}
		} catch (final PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			final String message = String.format(Locale.ENGLISH, "failed to get signature hash: %s", e.getMessage());
			// A missing package yields an empty list, which makes isAuthorized return false.
			ULog.LogError(context, message);
		}

		return hashes;
	}

	public static boolean isAuthorized(final Context context, final String packageName) {
		final ArrayList<String> signatureHashes = getSignatureHashes(context, packageName);
		for (final String signatureHash: signatureHashes) {
			if (FINGERPRINT_WHITELIST.contains(signatureHash)) {
				return true;
			}
		}

		return false;
	}

	private static String toHexStringWithColons(final byte[] bytes) {
		final char[] hexArray = "0123456789ABCDEF".toCharArray();
		// Each byte takes two hex digits plus a colon, except the last, so a 32-byte digest gives
		// 95 characters.
		final char[] hexChars = new char[bytes.length * 3 - 1];
		for (int x = 0; x < bytes.length; x += 1) {
			final int v = bytes[x] & 0xFF;
			// For byte 0x0C, v is 12, giving '0' from 12/16 and 'C' from 12%16.
			hexChars[x * 3] = hexArray[v / 16];
			hexChars[x * 3 + 1] = hexArray[v % 16];
			if (x < bytes.length - 1) {
				hexChars[x * 3 + 2] = ':';
			}
		}

		return new String(hexChars);
	}
}
