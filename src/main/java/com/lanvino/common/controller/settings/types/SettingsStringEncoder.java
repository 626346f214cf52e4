package com.lanvino.common.controller.settings.types;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts settings text: AES-GCM, a random nonce before the sealed text, in Base64. Settings
 * version 4 changed the key; useOldKey() and useNewKey() choose the one used (the new by default).
 */
public final class SettingsStringEncoder {
	private static final int NONCE_LENGTH = 12;

	/** AES-128 keys: 16 bytes each. */
	private static final SecretKeySpec OLD_KEY = new SecretKeySpec("settings-key-v1!".getBytes(StandardCharsets.UTF_8), "AES");
	private static final SecretKeySpec NEW_KEY = new SecretKeySpec("settings-key-v4!".getBytes(StandardCharsets.UTF_8), "AES");
	private static final SecureRandom sRandom = new SecureRandom();

	private static volatile SecretKeySpec sKey = NEW_KEY;

	public static void useOldKey() {
		sKey = OLD_KEY;
	}

	public static void useNewKey() {
		sKey = NEW_KEY;
	}

	/** The empty string stays empty. */
	public static String encode(String aPlain) {
		if (aPlain == null || aPlain.length() == 0)
			return "";
		try {
			byte[] out = new byte[NONCE_LENGTH];
			sRandom.nextBytes(out);
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, out).doFinal(aPlain.getBytes(StandardCharsets.UTF_8));
			out = Arrays.copyOf(out, NONCE_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	/** Throws IllegalArgumentException for text not encrypted with the current key. */
	public static String decode(String aEncoded) {
		if (aEncoded == null || aEncoded.length() == 0)
			return "";
		byte[] in = Base64.decode(aEncoded, Base64.NO_WRAP);
		if (in.length <= NONCE_LENGTH)
			throw new IllegalArgumentException("Not an encrypted value");
		try {
			byte[] plain = cipher(Cipher.DECRYPT_MODE, in).doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot decrypt the value", e);
		}
	}

	private static Cipher cipher(int aMode, byte[] aNonce) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(aMode, sKey, new GCMParameterSpec(128, aNonce, 0, NONCE_LENGTH));
		return cipher;
	}
}
