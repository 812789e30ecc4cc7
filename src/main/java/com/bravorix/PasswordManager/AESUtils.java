package com.bravorix.PasswordManager;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key derived from the key string. The IV is an HMAC of the text, so the same key and
 * text always give the same code (LoginActivity compares codes), and decrypting with another key
 * fails the HMAC check and throws. Codes are hex: letters and digits only.
 */
public class AESUtils {

	/**
	 * The code is 32 hex digits of IV followed by the ciphertext in hex. For example, a 5-byte
	 * text pads to one 16-byte block, so the code is 64 hex digits in all.
	 */
	public static String encrypt(String key, String text) throws Exception {
		byte[] data = text.getBytes("UTF-8");
		byte[] iv = mac(key, data);
		return hex(iv) + hex(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data));
	}

	public static String decrypt(String key, String code) throws Exception {
		// Two hex digits make one byte. The integer division drops an odd trailing digit, and the
		// first 16 bytes are the IV.
		byte[] bytes = new byte[code.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(code.substring(i * 2, i * 2 + 2), 16);
		}
		byte[] iv = Arrays.copyOf(bytes, 16);
		byte[] data = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(bytes, 16, bytes.length - 16);
		// The MAC covers the plaintext, so it can only be checked after decrypting. A wrong key
		// usually fails the padding in doFinal; when the padding happens to pass, this check
		// catches it.
		if (!MessageDigest.isEqual(iv, mac(key, data))) {
			throw new GeneralSecurityException("wrong key");
		}
		return new String(data, "UTF-8");
	}

	// The first half of SHA-512 of the key string is the AES key, the second half the HMAC key.
	private static byte[] keyBytes(String key) throws Exception {
		return MessageDigest.getInstance("SHA-512").digest(key.getBytes("UTF-8"));
	}

	private static byte[] mac(String key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(keyBytes(key), 32, 32, "HmacSHA256"));
		// HMAC-SHA256 gives 32 bytes, and the first 16 fill the AES block-sized IV.
		return Arrays.copyOf(mac.doFinal(data), 16);
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes(key), 0, 32, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The & 0xFF makes a negative byte print as two digits, e.g. -1 as "ff".
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}
