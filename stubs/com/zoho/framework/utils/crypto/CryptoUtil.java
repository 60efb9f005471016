// Stand-in for the host server's CryptoUtil: decrypts through the registered instance.
package com.zoho.framework.utils.crypto;

public class CryptoUtil {

	private static EnDecryptAES256Impl instance;

	public static void setEnDecryptInstance(EnDecryptAES256Impl enDecrypt) {
		instance = enDecrypt;
	}

	public static String decrypt(String cipherText) {
		return cipherText == null ? null : instance.decrypt(cipherText);
	}
}
