package com.pridebex.androidilib;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher of the push payloads. Selector 3 is AES-256 in counter mode: the key is the
 * SHA-256 of the key material (salt, ':', password) and the counter starts at zero. The output is
 * as long as the input, so the same cipher serves every length without padding, and Crypt after
 * Init(3, key, false) undoes Crypt after Init(3, key, true).
 */
public class Cipher {

	private javax.crypto.Cipher cipher;

	public void Init(int type, byte[] key, boolean encrypt) {
		try {
			byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key);
			cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
					new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(new byte[16]));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] Crypt(byte[] data) {
		try {
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
