/*
 * Base64 encoding and decoding between bytes and strings through Commons Codec, converting text
 * with the platform default charset on both sides.
 */
package it.etna.common;

import org.apache.commons.codec.binary.Base64;

public class Base64Util {
	public static String encode(byte[] input) {
		return new String(Base64.encodeBase64(input));
	}
	
	public static String encode(String string) {
		return encode(string.getBytes());
	}
	
	public static String decode(String string) {
		return new String(Base64.decodeBase64(string.getBytes()));
	}
}
