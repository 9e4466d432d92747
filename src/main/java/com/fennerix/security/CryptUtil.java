/*
 * Seals and opens byte arrays with AES-GCM, where every call and every run derives the same key
 * from a built-in constant. encryptGlobal draws a random IV, encrypts, and puts the IV in front;
 * decryptGlobal splits the IV off again and passes the rest to the cipher, which checks the tag.
 */
package com.fennerix.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption under one application-wide key, so that what one run writes, the next run reads.
 * AES/GCM: the output is a fresh random IV followed by the ciphertext and its tag, and
 * altered or foreign bytes fail the tag check with a GeneralSecurityException.
 */
public class CryptUtil {
	private static final String GLOBAL_SECRET = "com.fennerix.security.CryptUtil global key";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom random = new SecureRandom();

	public static byte[] encryptGlobal(byte[] data) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV on every call, since GCM must never reuse an IV under the same key.
		random.nextBytes(iv);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
		// Layout is IV, ciphertext, 16-byte tag, so a 5-byte input gives 12 + 5 + 16 = 33 bytes.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
		System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
		return out;
	}

	public static byte[] decryptGlobal(byte[] data) throws GeneralSecurityException {
		if (data.length < IV_LENGTH) {
			throw new GeneralSecurityException("Data too short to hold an IV");
		}
		// Only the IV length is checked here; a body too short to hold its tag fails inside
		// doFinal.
		return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH)).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		// 256-bit key: the SHA-256 digest of the built-in secret.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(GLOBAL_SECRET.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}

}
