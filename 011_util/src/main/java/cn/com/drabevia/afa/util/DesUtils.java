/*
 * Encrypts and decrypts byte arrays with single DES or triple DES in ECB mode, with no cipher
 * padding. On encryption the input is first zero-padded to a multiple of 8 bytes. The padded data
 * and a key spec built from the raw key then go to one shared doDes routine, which creates the
 * cipher and secret key for each call. On decryption, trailing zero bytes are stripped from the
 * result.
 */
package cn.com.drabevia.afa.util;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

public class DesUtils {
	private static final byte NULL_BYTE = 0x00;
	private static final String KFT_DES = "Des";
	private static final String KFT_DESEDE = "Desede";
	private static final String DES_NO_PADDING_MODE = "Des/ECB/NoPadding";
	private static final String DESEDE_NO_PADDING_MODE = "Desede/ECB/NoPadding";
	
	/**
	 * A plaintext that itself ends in zero bytes comes back shorter after decrypt, because those
	 * bytes look the same as padding.
	 */
	public static byte[] encrypt(byte[] data, byte[] key) throws Exception{
		return doDesForV1(padNullBytes(data), key, Cipher.ENCRYPT_MODE);
	}
	
	/**
	 * The data must already be a multiple of 8 bytes long, since NoPadding makes doFinal reject
	 * any other length.
	 */
	public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
		byte[] plaintext = doDesForV1(data, key, Cipher.DECRYPT_MODE);
		return removeNullBytes(plaintext);
	}
	
	public static byte[] encrypt3(byte[] data, byte[] key) throws Exception{
		return doDesForV3(padNullBytes(data), key, Cipher.ENCRYPT_MODE);
	}
	
	public static byte[] decrypt3(byte[] data, byte[] key) throws Exception {
		byte[] plaintext = doDesForV3(data, key, Cipher.DECRYPT_MODE);
		return removeNullBytes(plaintext);
	}
	
	/**
	 * DESKeySpec reads the first 8 key bytes and throws if fewer are given.
	 */
	private static byte[] doDesForV1(byte[] data, byte[] key, int opmode) throws Exception {
		KeySpec keySpec = new DESKeySpec(key);
		return doDes(data, DES_NO_PADDING_MODE, KFT_DES, keySpec, opmode);
	}
	
	/**
	 * DESedeKeySpec needs at least 24 key bytes.
	 */
	private static byte[] doDesForV3(byte[] data, byte[] key, int opmode) throws Exception {
		KeySpec keySpec = new DESedeKeySpec(key);
		return doDes(data, DESEDE_NO_PADDING_MODE, KFT_DESEDE, keySpec, opmode);
	}
	
	private static byte[] doDes(byte[] data, String transformation, String keyFactoryType, KeySpec keySpec,
			int opmode) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyFactoryType);
        SecretKey desKey = keyFactory.generateSecret(keySpec);
        cipher.init(opmode, desKey);
        return cipher.doFinal(data);
	}
	
	private static byte[] padNullBytes(byte[] data) {
		// For example, 13 bytes gives mod 5, so the result is 16 bytes with 3 zero bytes appended.
		// An empty or aligned array is returned unchanged.
		int mod = data.length % 8;
		if(mod==0)
			return data;
		byte[] result = new byte[data.length + (8 - mod)];
		System.arraycopy(data, 0, result, 0, data.length);
		for(int i=data.length; i<result.length; i++) {
			result[i] = NULL_BYTE;
		}
		return result;
	}
	
	private static byte[] removeNullBytes(byte[] data) {
		int nbCount = 0;
		// The scan runs backward from the end, so only the trailing zeros are counted. An all-zero
		// array becomes empty.
		for(int i=data.length-1; i>=0 && data[i]==NULL_BYTE; i--) {
			nbCount++;
		}
		if(nbCount>0) {
			byte[] result = new byte[data.length-nbCount];
			System.arraycopy(data, 0, result, 0, result.length);
			return result;
		}
		return data;
	}
}
