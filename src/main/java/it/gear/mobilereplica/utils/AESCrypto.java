package it.gear.mobilereplica.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the stored password. The AES key is the SHA-256 of the given key, the
 * random IV is stored before the cipher text, and the result is Base64 text.
 */
public class AESCrypto {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encrypt(String key, String clear) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key.getBytes(UTF8)), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(clear.getBytes(UTF8));
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	public static String decrypt(byte[] key, String encrypted) throws Exception {
		byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), UTF8);
	}

	private static SecretKeySpec secretKey(byte[] key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
