/*
 * Encrypts setting strings with AES-GCM and returns Base64 text holding the 12-byte nonce followed
 * by the ciphertext and tag; decode reverses this. Both use the one key held in a static field, so
 * useOldKey switches every encode and decode in the process until useNewKey.
 * SettingsPersister.readRaw resets it after each read.
 */
package com.lanvino.common.controller.settings.types;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-GCM with a random nonce, in Base64; useOldKey() chooses the key of before settings version 4. */
public final class SettingsStringEncoder {
	private static final String AES_GCM = "AES/GCM/NoPadding";
	private static final int NONCE_LENGTH = 12;
	private static final SecretKeySpec OLD_KEY = new SecretKeySpec("settings-key-v1!".getBytes(StandardCharsets.UTF_8), "AES");
	private static final SecretKeySpec NEW_KEY = new SecretKeySpec("settings-key-v4!".getBytes(StandardCharsets.UTF_8), "AES");

	/**
	 * Volatile, so a key switch on one thread is seen by the others.
	 */
	private static volatile SecretKeySpec sKey = NEW_KEY;

	public static void useOldKey() {
		sKey = OLD_KEY;
	}

	public static void useNewKey() {
		sKey = NEW_KEY;
	}

	public static String encode(String aPlain) {
		// Null and empty map to "" in both directions, with no encryption.
		if (aPlain == null || aPlain.length() == 0)
			return "";
		try {
			Cipher cipher = Cipher.getInstance(AES_GCM);
			cipher.init(Cipher.ENCRYPT_MODE, sKey); // a random nonce
			byte[] sealed = cipher.doFinal(aPlain.getBytes(StandardCharsets.UTF_8));
			// Takes the nonce, extends it to the full length, and then copies the sealed bytes in
			// after it.
			byte[] out = Arrays.copyOf(cipher.getIV(), NONCE_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	/** IllegalArgumentException for text not encrypted with the current key. */
	public static String decode(String aEncoded) {
		if (aEncoded == null || aEncoded.length() == 0)
			return "";
		byte[] in = Base64.decode(aEncoded, Base64.NO_WRAP);
		// Anything no longer than the nonce has no ciphertext or tag to check.
		if (in.length <= NONCE_LENGTH)
			throw new IllegalArgumentException("Not an encrypted value");
		try {
			Cipher cipher = Cipher.getInstance(AES_GCM);
			// The nonce is read from the first 12 bytes and the tag is 128 bits. A wrong key or
			// altered text fails the tag check and becomes IllegalArgumentException.
			cipher.init(Cipher.DECRYPT_MODE, sKey, new GCMParameterSpec(128, in, 0, NONCE_LENGTH));
			return new String(cipher.doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot decrypt the value", e);
		}
	}
}
