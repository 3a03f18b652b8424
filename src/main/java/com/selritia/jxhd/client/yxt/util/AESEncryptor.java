/*
 * Encrypts and decrypts saved passwords with AES-128 in CBC mode: encrypt puts a fresh random IV
 * in front of the ciphertext and Base64-encodes both, and decrypt splits them again with the same
 * cached key. Failures are logged and become an empty string.
 */
package com.selritia.jxhd.client.yxt.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地保存的密码加解密（SharedPreferences "UserInfo" 的 Password / rightPassword，缓存帐号的密码）。
 * AES-128/CBC/PKCS5Padding，每次加密使用随机 IV；结果为 Base64(IV + 密文)。
 * 空串或 null 加解密都得到 ""；无法解密的数据（如旧格式或被改动）解密得到 ""，调用方把它当作没有保存密码。
 */
public class AESEncryptor {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	/** 密钥由此固定串派生，保证升级后仍能解开已保存的密码 */
	private static final String KEY_SEED = "com.selritia.jxhd.ykt/saved-password";

	private static SecretKeySpec secretKey;

	private static synchronized SecretKeySpec getKey() throws Exception {
		if (secretKey == null) {
			// The key is the first 16 bytes of the SHA-256 digest of the seed, which makes an
			// AES-128 key; it is cached, and the method is synchronized so the key is built once.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes("UTF-8"));
			byte[] key = new byte[16];
			System.arraycopy(digest, 0, key, 0, key.length);
			secretKey = new SecretKeySpec(key, "AES");
		}
		return secretKey;
	}

	/**
	 * 加密
	 * @param clearText 明文
	 * @return Base64 密文，失败或空输入时为 ""
	 */
	public static String encrypt(String clearText) {
		if (TextUtils.isEmpty(clearText)) {
			return "";
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A new IV on every call means the same password encrypts to a different string each
			// time, so encrypted values cannot be compared for equality.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(clearText.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			// Example: an 8-byte password pads to one 16-byte block; with the IV that is 32 bytes,
			// or 44 Base64 characters without line breaks.
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e("AESEncryptor", "encrypt", e);
			return "";
		}
	}

	/**
	 * 解密
	 * @param encrypted encrypt 的结果
	 * @return 明文，失败或空输入时为 ""
	 */
	public static String decrypt(String encrypted) {
		if (TextUtils.isEmpty(encrypted)) {
			return "";
		}
		try {
			byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
			// Data no longer than the IV holds no cipher block; wrong keys, bad padding or invalid
			// Base64 throw and also yield an empty string.
			if (data.length <= IV_LENGTH) {
				return "";
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
			byte[] clear = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(clear, "UTF-8");
		} catch (Exception e) {
			Log.e("AESEncryptor", "decrypt", e);
			return "";
		}
	}
}
