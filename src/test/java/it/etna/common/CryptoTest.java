/*
 * Exercises CryptoUtil and SecurityUtil against fixed PEM files under src/test/resources. The key
 * pair in key.pem, read with the password secret, must match both pub.pem and the public key of
 * cert.pem. Signing, hashing, key loading and mail signing are each judged by their results. The
 * provider is loaded once in @BeforeClass, before any test calls these helpers.
 */
package it.etna.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

public class CryptoTest {

	private static final String KEY = "src/test/resources/key.pem";
	private static final String PUB = "src/test/resources/pub.pem";
	private static final String CERT = "src/test/resources/cert.pem";
	/**
	 * Cipher transformation passed to sign and verify together with the SHA-1 digest name.
	 */
	private static final String RSA = "RSA/ECB/PKCS1Padding";

	@BeforeClass
	public static void provider() {

		SecurityUtil.loadProvider();

	}

	@Test
	public void signThenVerify() throws Exception {

		KeyPair keyPair = CryptoUtil.readKeyPair(new FileInputStream(KEY), "secret");
		String signature = CryptoUtil.sign(keyPair.getPrivate(), RSA, "SHA-1", "testo firmato");
		assertTrue(CryptoUtil.verify(keyPair.getPublic(), RSA, "SHA-1", "testo firmato", signature));
		// The same signature checked against a different text must fail, which shows verify
		// depends on the text and not only on the key.
		assertFalse(CryptoUtil.verify(keyPair.getPublic(), RSA, "SHA-1", "testo cambiato", signature));

	}

	@Test
	public void cryptoUtilReadsPemKeys() throws Exception {

		KeyPair keyPair = CryptoUtil.readKeyPair(new FileInputStream(KEY), "secret");
		// Reading key.pem as a pair and reading it through the single-key readers must give equal
		// keys.
		assertEquals(keyPair.getPublic(), CryptoUtil.readPublicKey(new FileInputStream(PUB)));
		assertEquals(keyPair.getPrivate(), CryptoUtil.readPrivateKey(new FileInputStream(KEY), "secret"));

	}

	@Test
	public void hashes() throws Exception {

		assertEquals("900150983CD24FB0D6963F7D28E17F72", CryptoUtil.md5("abc"));
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", CryptoUtil.hash("SHA-1", "abc"));
		// The stream overload must give the same uppercase hex as the string overload for the same
		// bytes.
		assertEquals(CryptoUtil.hash("SHA-1", "abc"), CryptoUtil.hash("SHA-1", new ByteArrayInputStream("abc".getBytes())));

	}

	@Test
	public void securityUtilLoadsPemFiles() throws Exception {

		KeyPair keyPair = SecurityUtil.loadKeyPair(KEY, "secret");
		assertEquals(keyPair.getPublic(), SecurityUtil.loadPublicKey(PUB));
		assertEquals(keyPair.getPrivate(), SecurityUtil.loadPrivateKey(KEY, "secret"));
		assertEquals(keyPair.getPublic(), SecurityUtil.loadCert(CERT, "secret").getPublicKey());
		// A freshly generated 1024-bit RSA pair must have a modulus of exactly 1024 bits.
		assertEquals(1024, ((RSAPublicKey) SecurityUtil.randomKeyPair("RSA", 1024).getPublic()).getModulus().bitLength());

	}

	@Test
	public void signMailKeepsHeaders() throws Exception {

		Session session = Session.getInstance(new Properties());
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress("etna@example.com"));
		msg.setRecipient(Message.RecipientType.TO, new InternetAddress("utente@example.com"));
		msg.setSubject("Prova");
		msg.setText("Messaggio firmato");
		X509Certificate cert = SecurityUtil.loadCert(CERT, "secret");

		// The signed message must keep the sender, recipient and subject of the original, and its
		// content type must be multipart/signed with sha256 as the declared digest.
		MimeMessage signed = SecurityUtil.signMail(msg, cert, SecurityUtil.loadPrivateKey(KEY, "secret"), session);
		assertTrue(signed.getContentType(), signed.getContentType().startsWith("multipart/signed"));
		assertTrue(signed.getContentType(), signed.getContentType().contains("micalg=sha256"));
		assertEquals("etna@example.com", signed.getFrom()[0].toString());
		assertEquals("utente@example.com", signed.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("Prova", signed.getSubject());

	}

}
