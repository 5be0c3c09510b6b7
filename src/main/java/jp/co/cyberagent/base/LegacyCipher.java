/*
 * Decrypts data with AES under a key that is the MD5 digest of key followed by deviceId, both
 * encoded as UTF-8. Every crypto failure comes out as a CipherException, so callers handle a
 * single checked type.
 */
package jp.co.cyberagent.base;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads values from old Parrot's keychain files: AES, keyed by the MD5 of the key and the device id.
 */
final class LegacyCipher {
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final String DEFAULT_KEY = "AmebaNativeCore";

	static class CipherException extends Exception {
		CipherException(Throwable cause) {
			super(cause);
		}
	}

	private LegacyCipher() {
	}

	static String getDefaultKey() {
		return DEFAULT_KEY;
	}

	static String decrypt(String key, String deviceId, byte[] data) throws CipherException {
		try {
			// MD5 yields 16 bytes, which is the size of an AES-128 key.
			final byte[] secret = MessageDigest.getInstance("MD5").digest((key + deviceId).getBytes(UTF_8));
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"));
			// A wrong key or device id usually fails the padding check; that error is a
			// GeneralSecurityException and is rethrown as a CipherException.
			return new String(cipher.doFinal(data), UTF_8);
		} catch (GeneralSecurityException e) {
			throw new CipherException(e);
		}
	}
}
