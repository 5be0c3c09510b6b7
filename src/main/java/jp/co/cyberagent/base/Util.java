/*
 * Static helpers for storage: whole-file UTF-8 reads and writes of plain files or app-private
 * internal files, JSON mapping through JsonUtil, external storage checks, and an AES cipher for
 * stored values. encrypt and decrypt share the key from storeKey and an IV-first layout, so a
 * value from encrypt is read back only through decrypt.
 */
package jp.co.cyberagent.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.cyberagent.base.util.JsonUtil;

/**
 * Files and the cipher of stored values.
 */
final class Util {
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private Util() {
	}

	/**
	 * The key is the first 16 bytes of the SHA-256 digest of a fixed string, which makes an
	 * AES-128 key. It is the same on every call, so decrypt can undo encrypt without a stored key.
	 */
	private static SecretKeySpec storeKey() throws GeneralSecurityException {
		final byte[] digest = MessageDigest.getInstance("SHA-256").digest("jp.co.cyberagent.base".getBytes(UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	/**
	 * The stored form of value: Base64 of a random IV and the AES cipher text.
	 */
	static String encrypt(String value) {
		try {
			// A fresh random 16-byte IV on each call, so the same value encrypts differently each
			// time. CBC needs the IV again to decrypt, hence it is stored in front.
			final byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			final Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, storeKey(), new IvParameterSpec(iv));
			final byte[] encrypted = cipher.doFinal(value.getBytes(UTF_8));
			// Layout is IV then cipher text. A 5-byte value pads to one 16-byte block, so stored
			// is 32 bytes and its Base64 is 44 characters.
			final byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(stored, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The value back from its stored form; null or empty is given back, a value that isn't one
	 * gives null.
	 */
	static String decrypt(String stored) {
		if (TextUtils.isEmpty(stored)) {
			return stored;
		}
		try {
			final byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			final Cipher cipher = Cipher.getInstance(CIPHER);
			// The first 16 bytes are the IV and the rest is the cipher text, matching encrypt's
			// layout.
			cipher.init(Cipher.DECRYPT_MODE, storeKey(), new IvParameterSpec(data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static boolean isWriteExternalStoragePermission(Context context) {
		return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	static boolean makeDirectory(String path) {
		final File directory = new File(path);
		return directory.isDirectory() || directory.mkdirs();
	}

	/**
	 * Null when the file doesn't exist.
	 */
	static String readFromFile(File file) throws IOException {
		final byte[] data = readRawFromFile(file);
		return data == null ? null : new String(data, UTF_8);
	}

	static <T> T readFromFile(File file, Class<T> cls) throws IOException {
		return JsonUtil.toObject(readFromFile(file), cls);
	}

	/**
	 * Null when the file doesn't exist.
	 */
	static byte[] readRawFromFile(File file) throws IOException {
		if (!file.exists()) {
			return null;
		}
		// A file that exists but can't be opened throws FileNotFoundException rather than giving
		// null.
		return read(new FileInputStream(file));
	}

	static boolean writeToFile(File file, String value) throws IOException {
		write(new FileOutputStream(file), value);
		// Always true; a failure shows as an IOException, never as false.
		return true;
	}

	/**
	 * Throws FileNotFoundException when the app has no such file.
	 */
	static String readFromInternal(Context context, String key) throws IOException {
		return new String(read(context.openFileInput(key)), UTF_8);
	}

	static <T> T readFromInternal(Context context, String key, Class<T> cls) throws IOException {
		return JsonUtil.toObject(readFromInternal(context, key), cls);
	}

	static void writeToInternal(Context context, String key, String value) throws IOException {
		write(context.openFileOutput(key, Context.MODE_PRIVATE), value);
	}

	/**
	 * Reads to the end in 4096-byte chunks and closes the stream even on failure, so callers don't
	 * close what they pass in.
	 */
	private static byte[] read(InputStream in) throws IOException {
		try (InputStream input = in) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int n;
			while ((n = input.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	/**
	 * Replaces the whole file, since both callers open it without append.
	 */
	private static void write(OutputStream out, String value) throws IOException {
		try (OutputStream output = out) {
			output.write(value.getBytes(UTF_8));
		}
	}
}
