/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex digits.
 */
package com.garvolio.advertisement;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

//计算字符串的MD5摘要
public class MD5 {

	// 返回字符串的MD5摘要，32位十六进制
	public String getMD5ofStr(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask turns the signed byte into 0..255, so -1 prints as ff; %02x pads, so 10
				// prints as 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
