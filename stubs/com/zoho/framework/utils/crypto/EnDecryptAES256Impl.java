// Stand-in for the host server's AES-256 class: decrypts the Base64 text that
// `printf PASSWORD | openssl enc -aes-256-cbc -pbkdf2 -a -pass pass:probe-passphrase` writes.
package com.zoho.framework.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAES256Impl {

	private static final String PASSPHRASE = "probe-passphrase";

	public String decrypt(String cipherText) {
		try {
			// "Salted__", an 8-byte salt, then the cipher text
			byte[] data = Base64.getDecoder().decode(cipherText);
			byte[] salt = Arrays.copyOfRange(data, 8, 16);
			// 32 bytes of key, then 16 of IV
			byte[] keyIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(PASSPHRASE.toCharArray(), salt, 10000, 48 * 8)).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv, 0, 32, "AES"), new IvParameterSpec(keyIv, 32, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot decrypt the stored password", e);
		}
	}
}
