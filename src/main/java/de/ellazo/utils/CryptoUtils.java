package de.ellazo.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import de.ellazo.MyApplication;

/**
 * AES-GCM for offline tiles and contents. The key is drawn at random on first use and kept in the
 * app's private preferences, so what one install stores it alone can read back. Each blob is a
 * random 12-byte IV followed by the ciphertext.
 */
public class CryptoUtils {

	private static final int IV_LENGTH = 12;
	private static CryptoUtils instance;

	private final SecretKeySpec mKey;
	private final SecureRandom mRandom = new SecureRandom();

	private CryptoUtils() throws Exception {
		SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences("crypto", Context.MODE_PRIVATE);
		String key = prefs.getString("key", null);
		if (key == null) {
			byte[] random = new byte[16];
			mRandom.nextBytes(random);
			key = Base64.encodeToString(random, Base64.NO_WRAP);
			prefs.edit().putString("key", key).commit();
		}
		mKey = new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
	}

	public static synchronized CryptoUtils getInstance() throws Exception {
		if (instance == null)
			instance = new CryptoUtils();
		return instance;
	}

	/**
	 * Null if encryption fails.
	 */
	public byte[] encryptData(byte[] data) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			mRandom.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Null if the data was not written by encryptData with this key, e.g. an unencrypted blob.
	 */
	public byte[] decryptData(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (Exception e) {
			return null;
		}
	}
}
