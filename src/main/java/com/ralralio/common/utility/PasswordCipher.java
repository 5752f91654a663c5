package com.ralralio.common.utility;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS#7 padding (named PKCS5Padding in Java) under the given key and the fixed IV of
 * Crypto.decryptWithKey, for short strings kept in preferences.
 */
public final class PasswordCipher {

	static final byte[] IV = { -110, 64, -65, 111, 23, 3, 113, 119, -25, 121, -4, 112, 79, 32, 114, -100 };

	final SecretKeySpec key;

	public PasswordCipher(final byte[] key) {
		this.key = new SecretKeySpec(key, "AES");
	}

	public final byte[] encrypt(final String text) {
		try {
			return cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
		}
		catch (final Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Throws when the data was not encrypted under this key.
	 */
	public final String decrypt(final byte[] data) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), "UTF-8");
		}
		catch (final Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private Cipher cipher(final int mode) throws Exception {
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, key, new IvParameterSpec(IV));
		return cipher;
	}
}
