package com.lanvino.common.controller.settings.types;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored text of encrypted settings: AES-GCM with a random nonce, Base64 text.
 * Settings version 4 changed the key; useOldKey() and useNewKey() choose the one encode and
 * decode use (the new one unless told otherwise). Text encrypted with one key does not decode
 * with the other.
 */
public final class SettingsStringEncoder {
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int NONCE_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private static final SecretKeySpec OLD_KEY = makeKey("settings-store-key-v1");
	private static final SecretKeySpec NEW_KEY = makeKey("settings-store-key-v4");
	private static final SecureRandom sRandom = new SecureRandom();

	private static volatile SecretKeySpec sKey = NEW_KEY;

	private SettingsStringEncoder() {
	}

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
			byte[] nonce = new byte[NONCE_LENGTH];
			sRandom.nextBytes(nonce);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, sKey, new GCMParameterSpec(TAG_BITS, nonce));
			byte[] sealed = cipher.doFinal(aPlain.getBytes(StandardCharsets.UTF_8));
			byte[] out = Arrays.copyOf(nonce, NONCE_LENGTH + sealed.length);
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
		try {
			byte[] in = Base64.decode(aEncoded, Base64.NO_WRAP);
			if (in.length <= NONCE_LENGTH)
				throw new IllegalArgumentException("Not an encrypted value");
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, sKey, new GCMParameterSpec(TAG_BITS, in, 0, NONCE_LENGTH));
			byte[] plain = cipher.doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot decrypt the value", e);
		}
	}

	private static SecretKeySpec makeKey(String aLabel) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(aLabel.getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
