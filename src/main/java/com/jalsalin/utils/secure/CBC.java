/*
 * encrypt and decrypt each build a fresh Cipher through cipher(), so calls share no cipher state.
 * Any failure, such as bad Base64, a wrong padding or a missing algorithm, is rethrown as
 * IllegalStateException.
 */
package com.jalsalin.utils.secure;

import com.jalsalin.module.Constants;
import com.jalsalin.utils.http.HttpConstants;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求参数加密：AES/CBC/PKCS5Padding，密钥为 TOKEN_KEY 的 MD5，向量为 API_TOKEN 的 MD5，密文以 Base64 文本传输
 */
public class CBC {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static String encrypt(String plain) {
		try {
			// UTF-8 is used on both sides, so decrypt returns exactly the text that was encrypted.
			return Base64.encode(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String encoded) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encoded)), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// MD5 gives 16 bytes, so the key is AES-128 and the IV matches AES's 16-byte block.
		cipher.init(mode, new SecretKeySpec(md5(Constants.TOKEN_KEY), "AES"), new IvParameterSpec(md5(HttpConstants.API_TOKEN)));
		return cipher;
	}

	private static byte[] md5(String text) throws Exception {
		return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
	}
}
