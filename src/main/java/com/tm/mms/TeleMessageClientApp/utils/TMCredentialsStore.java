package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps the sign-in user name and password. Where the device has the Android key store, they are
 * kept encrypted (AES/GCM) with a key that never leaves the key store; the password then also
 * keys the databases. Without the key store they stay in the preferences signin_username_key and
 * signin_password_key, where older versions kept them.
 */
public class TMCredentialsStore {

	private static final String TAG = "TMCredentialsStore";

	private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
	private static final String KEY_ALIAS = "tm_credentials";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int GCM_TAG_BITS = 128;

	/**
	 * The encrypted values, each "iv:ciphertext" in Base64.
	 */
	private static final String STORE_PREFS = "tm_credentials";
	private static final String USER_NAME = "user_name";
	private static final String PASSWORD = "password";

	private static TMCredentialsStore _instance;

	private Boolean _useKeyStore;

	private TMCredentialsStore() {
	}

	public static synchronized TMCredentialsStore getInstance() {
		if (_instance == null) {
			_instance = new TMCredentialsStore();
		}
		return _instance;
	}

	/**
	 * True when the device's Android key store can be used (API 23 and up, and the key store
	 * loads). Checked once.
	 */
	public synchronized boolean useKeyStore() {
		if (_useKeyStore == null) {
			boolean available = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				try {
					KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
					keyStore.load(null);
					available = true;
				} catch (Exception e) {
					Log.d(TAG, "no key store: " + e.getMessage());
				}
			}
			_useKeyStore = Boolean.valueOf(available);
		}
		return _useKeyStore.booleanValue();
	}

	/**
	 * First start of a fresh install: prepares the store on a worker thread.
	 */
	public void loadFirstTime(final Context context) {
		if (!useKeyStore()) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadFirstTimeSync(context);
			}
		}).start();
	}

	/**
	 * Makes the key store key if there is none and switches the store to it. Credentials still in
	 * the preferences are read from there until they are set again (see VersionManager).
	 */
	public synchronized void loadFirstTimeSync(Context context) {
		if (!useKeyStore()) {
			return;
		}
		try {
			getOrCreateKey();
		} catch (Exception e) {
			Log.e(TAG, "loadFirstTimeSync: " + e.getMessage(), e);
			return;
		}
		PrefManager.setBooleanPref(context, R.string.use_key_store_key, true);
	}

	/**
	 * Null when no user name is stored.
	 */
	public synchronized String userName(Context context) {
		return read(context, USER_NAME, R.string.signin_username_key);
	}

	/**
	 * Null when no password is stored.
	 */
	public synchronized String password(Context context) {
		return read(context, PASSWORD, R.string.signin_password_key);
	}

	/**
	 * A null user name removes the stored one.
	 */
	public synchronized void setUserName(Context context, String userName) {
		write(context, USER_NAME, R.string.signin_username_key, userName);
	}

	/**
	 * A null password removes the stored one.
	 */
	public synchronized void setPassword(Context context, String password) {
		write(context, PASSWORD, R.string.signin_password_key, password);
	}

	/**
	 * Replaces the key store key with a new one and encrypts the credentials again with it.
	 */
	public synchronized void updateToNewKeys(Context context) {
		if (!isStoreInUse(context)) {
			return;
		}
		String userName = userName(context);
		String password = password(context);
		try {
			KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
			keyStore.load(null);
			if (keyStore.containsAlias(KEY_ALIAS)) {
				keyStore.deleteEntry(KEY_ALIAS);
			}
			getOrCreateKey();
		} catch (Exception e) {
			Log.e(TAG, "updateToNewKeys: " + e.getMessage(), e);
			return;
		}
		setUserName(context, userName);
		setPassword(context, password);
		PrefManager.setBooleanPref(context, R.string.need_refresh_key, false);
	}

	private boolean isStoreInUse(Context context) {
		return useKeyStore() && PrefManager.getBooleanPref(context, R.string.use_key_store_key, false);
	}

	private String read(Context context, String storeKey, int prefId) {
		if (isStoreInUse(context)) {
			String stored = storePrefs(context).getString(storeKey, null);
			if (stored != null) {
				try {
					return decrypt(stored);
				} catch (Exception e) {
					Log.e(TAG, "read " + storeKey + ": " + e.getMessage(), e);
					return null;
				}
			}
		}
		// Not in the store (yet): the preferences, where it was kept before the store was used.
		return plainValue(context, prefId);
	}

	private void write(Context context, String storeKey, int prefId, String value) {
		if (isStoreInUse(context)) {
			SharedPreferences.Editor editor = storePrefs(context).edit();
			if (value == null) {
				editor.remove(storeKey);
			} else {
				try {
					editor.putString(storeKey, encrypt(value));
				} catch (Exception e) {
					Log.e(TAG, "write " + storeKey + ": " + e.getMessage(), e);
					return;
				}
			}
			editor.commit();
			// No readable copy stays behind in the preferences.
			PrefManager.setStringPref(context, prefId, null);
		} else {
			PrefManager.setStringPref(context, prefId, value);
		}
	}

	private static String plainValue(Context context, int prefId) {
		String value = PrefManager.getStringPref(context, prefId, null);
		return TextUtils.isEmpty(value) ? null : value;
	}

	private static SharedPreferences storePrefs(Context context) {
		return context.getSharedPreferences(STORE_PREFS, Context.MODE_PRIVATE);
	}

	private static SecretKey getOrCreateKey() throws Exception {
		KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
		keyStore.load(null);
		if (keyStore.containsAlias(KEY_ALIAS)) {
			return ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null)).getSecretKey();
		}
		KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
		keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.build());
		return keyGenerator.generateKey();
	}

	private static String encrypt(String value) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
		byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
		return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
				+ Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	private static String decrypt(String stored) throws Exception {
		int colon = stored.indexOf(':');
		byte[] iv = Base64.decode(stored.substring(0, colon), Base64.NO_WRAP);
		byte[] encrypted = Base64.decode(stored.substring(colon + 1), Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
		return new String(cipher.doFinal(encrypted), "UTF-8");
	}
}
