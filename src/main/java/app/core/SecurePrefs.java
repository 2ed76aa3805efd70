/*
 * Keeps a single instance that reads and writes string and boolean preferences through the static
 * prefs field, which must be assigned elsewhere before any get or put. Only the key password is
 * encrypted, using AES with a 128-bit key made once in the constructor. That key comes from a
 * SeededSecureRandom seeded with the device's ANDROID_ID plus a fixed suffix, and the result is
 * stored as Base64 text. getInstance must receive an Activity before the first construction, since
 * the constructor reads the content resolver from it.
 */
package app.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import app.ui.Base64Util;
import prng.PrngSpi;
import securerandom.SeededSecureRandom;

public final class SecurePrefs {
	private byte[] key;

	private static SecurePrefs instance;
	public static SharedPreferences prefs;
	/**
	 * Overwritten on every getInstance call but read only by the constructor, so only the first
	 * Activity passed in affects the key.
	 */
	private static Activity activity;

	private SecurePrefs() {
		String android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		android_id = android_id + "SALT_PLACEHOLDER";
		KeyGenerator kgen = null;
		SecureRandom random = null;

		// If either lookup fails, the exception is only printed, and the setSeed call below then
		// throws NullPointerException.
		try {
			kgen = KeyGenerator.getInstance("AES");
			random = new SeededSecureRandom(new PrngSpi(), null);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// The seed makes the generated key the same on every run for this device
		random.setSeed(android_id.getBytes());
		kgen.init(128, random);
		SecretKey skey = kgen.generateKey();
		key = skey.getEncoded();
	}

	/**
	 * Uses the bare AES transformation, so the provider's default mode and padding apply, as in
	 * encrypt. Every caught failure returns an empty string, which the caller cannot tell apart
	 * from a stored empty value.
	 */
	private String decrypt(String encryptedString) {
		Key key = new SecretKeySpec(this.key, "AES");
		Cipher cipher = null;

		try {
			cipher = Cipher.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return "";
		}
		try {
			cipher.init(Cipher.DECRYPT_MODE, key);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return "";
		}

		String decString = "";
		try {
			byte[] encrypted = Base64Util.decode(encryptedString.getBytes(), 0);
			byte[] decrypted = cipher.doFinal(encrypted);
			if (decrypted == null)
				return "";
			else
				decString = new String(decrypted);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return "";
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return decString;
	}
	private String encrypt(String valueToEncrypt) {
		Key key = new SecretKeySpec(this.key, "AES");
		Cipher cipher = null;

		try {
			cipher = Cipher.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return "";
		}
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return "";
		}
		try {
			byte[] encrypted = cipher.doFinal(valueToEncrypt.getBytes());
			return Base64Util.encodeToString(encrypted, 0);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return "";
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static SecurePrefs getInstance(Activity act) {
		activity = act;
		if (instance == null)
			instance = new SecurePrefs();
		return instance;
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	/**
	 * A missing key reads as an empty string, and for password that empty string is passed on to
	 * decrypt.
	 */
	public String getString(String key) {
		if (key.equals("password"))
			return decrypt(prefs.getString(key, ""));
		else
			return prefs.getString(key, "");
	}

	/**
	 * commit writes to storage before returning, so the value is saved when this call ends.
	 */
	public void putString(String key, String value) {
		if (key.equals("password")) {
			prefs.edit().putString(key, encrypt(value)).commit();
		} else {
			prefs.edit().putString(key, value).commit();
		}
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}
}
