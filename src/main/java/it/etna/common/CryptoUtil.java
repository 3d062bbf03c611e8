/*
 * Signing, verification, hashing and PEM key loading helpers built on the JCA and BouncyCastle. A
 * signature here is the digest of the text, encrypted with a key under a caller-chosen cipher
 * transformation and Base64-encoded. verify reverses that with the matching key and compares
 * digests. The hash methods return uppercase hex, and the PEM readers cast whatever object the
 * file holds to the expected key type. String inputs become bytes through the platform default
 * charset.
 */
package it.etna.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PasswordFinder;

public class CryptoUtil {

	public static final String MD5 = "MD5";

	public static  String sign(Key key, String transformation, String hashing, String text) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		return sign(key,transformation,hashing,text.getBytes());
	}

	/**
	 * Digests text with the named algorithm, encrypts the digest with key under transformation and
	 * returns it Base64-encoded; with SHA-1, for example, only the 20-byte digest is encrypted,
	 * never the text itself.
	 */
	public static String sign(Key key, String transformation, String hashing, byte[] text) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		MessageDigest digester = MessageDigest.getInstance(hashing);
		byte[] digest = digester.digest(text);

		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, key);

		byte[] firma = cipher.doFinal(digest);

		return new String(Base64.encodeBase64(firma));
	}

	/**
	 * Decrypts the Base64 signature with key, recomputes the digest of text and returns true only
	 * when both digests match in length and every byte. Padding and block-size errors from
	 * decryption are reported as false rather than thrown; algorithm and key setup failures still
	 * propagate.
	 */
	public static boolean verify(Key key, String transformation, String hashing, byte[] text, String signature) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		try {
			byte[] sign = Base64.decodeBase64(signature.getBytes());
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.DECRYPT_MODE, key);

			byte[] digestSender = cipher.doFinal(sign);
			
			MessageDigest digester = MessageDigest.getInstance(hashing);
			byte[] digestLocal = digester.digest(text);
			
			// Checking length first keeps the loop from indexing past the shorter array.
			if (digestSender.length != digestLocal.length) return false;
			
			for (int i=0; i<digestLocal.length; i++) {
				if (digestLocal[i] != digestSender[i]){
					return false;
				}
			}
			return true;
		} catch (BadPaddingException e) {
			return false;
		} catch (IllegalBlockSizeException e) {
			return false;
		}
	}

	public static boolean verify(Key key, String transformation, String hashing, String text, String signature) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		return verify(key, transformation, hashing, text.getBytes(), signature);
	}


	/**
	 * Reads the first PEM object and casts it to PublicKey, so a file holding anything else fails
	 * with ClassCastException; closing the reader also closes isPem.
	 */
	public static PublicKey readPublicKey(InputStream isPem) throws IOException {

		PEMReader pr = new PEMReader(new InputStreamReader(isPem));

		PublicKey key = (PublicKey) pr.readObject();
		pr.close();

		return key;
	}

	/**
	 * The password callback is consulted for encrypted PEM blocks, and password must then be
	 * non-null, since toCharArray is called on it.
	 */
	public static KeyPair readKeyPair(InputStream isPem, final String password) throws IOException {

		PEMReader pr = new PEMReader(new InputStreamReader(isPem),
			new PasswordFinder() {
				public char[] getPassword() {
					return password.toCharArray();
				}
			}
		);

		KeyPair keyPair  = (KeyPair) pr.readObject();
		pr.close();

		return keyPair;
	}

	public static PrivateKey readPrivateKey(InputStream isPem, final String password) throws IOException {

		PEMReader pr = new PEMReader(new InputStreamReader(isPem),
			new PasswordFinder() {
				public char[] getPassword() {
					return password.toCharArray();
				}
			}
		);

		// The PEM must hold a key pair, because the private key is taken from the pair.
		KeyPair keyPair  = (KeyPair) pr.readObject();
		pr.close();

		return keyPair.getPrivate();
	}

	public static String hash(String algorithm, String text) throws NoSuchAlgorithmException {
		MessageDigest digester = MessageDigest.getInstance(algorithm);
		byte[] digest = digester.digest(text.getBytes());
		StringBuffer buffer = new StringBuffer();
		for (byte b : digest) {
			// Java bytes are signed, so negatives are shifted into 0..255 before formatting: byte
			// -1 is formatted as 255 rather than -1.
			if (b >= 0)	{
				buffer.append(StringUtil.formatHex(b, 2));
			} else {
				buffer.append(StringUtil.formatHex(b + 256L, 2));
			}
		}
		return buffer.toString().toUpperCase();
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks and digests only the r bytes each read
	 * returned; the stream is left open for the caller to close.
	 */
	public static String hash(String algorithm, InputStream is) throws NoSuchAlgorithmException, IOException {
		MessageDigest digester = MessageDigest.getInstance(algorithm);
		byte[] isbuffer = new byte[1024];
		int r = 0;
		while ((r = is.read(isbuffer)) != -1) {
			digester.update(isbuffer, 0, r);
		}
		byte[] digest = digester.digest();
		StringBuffer buffer = new StringBuffer();
		for (byte b : digest) {
			if (b >= 0)	{
				buffer.append(StringUtil.formatHex(b, 2));
			} else {
				buffer.append(StringUtil.formatHex(b + 256L, 2));
			}
		}
		return buffer.toString().toUpperCase();
	}

	public static String md5(String text) throws NoSuchAlgorithmException {
		return hash(MD5, text);
	}

}
