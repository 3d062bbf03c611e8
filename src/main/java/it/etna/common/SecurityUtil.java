/*
 * Security helpers built on the BouncyCastle provider. They read public keys, certificates and key
 * pairs from PEM files or streams, using a password for encrypted entries, generate random key
 * pairs, and wrap a mail message in an S/MIME signature. Every loading and generating method first
 * calls loadProvider, which registers the provider only when no provider of the same name is
 * present. signMail looks the provider up by name as "BC" without registering it, so it depends on
 * an earlier loadProvider call.
 */
package it.etna.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.openssl.PEMReader;

public class SecurityUtil {
	
    private static Logger logger = Logger.getLogger(SecurityUtil.class);
    
	public static void loadProvider() {
		
		Provider provider = new BouncyCastleProvider();
		// The name check keeps repeated calls from registering the provider twice.
		if (Security.getProvider(provider.getName()) == null) {
			
			// addProvider appends the provider after the installed ones, so lookups without a
			// provider name, such as KeyPairGenerator.getInstance(algorithm), take the first
			// provider that supports the algorithm.
			Security.addProvider(provider);
		    logger.debug("Loaded security provider " + provider.getName() + " " + provider.getVersion());
			
		}
		
	}
	
	public static PublicKey loadPublicKey(String filename) throws IOException {
		
		loadProvider();
		FileInputStream is = new FileInputStream(filename);
		PublicKey key = loadPublicKey(is);		
		is.close();
		return key;
		
	}
	
	public static PublicKey loadPublicKey(InputStream is) throws IOException {
		
		loadProvider();
		PEMReader pr = new PEMReader(new InputStreamReader(is));
		// The cast throws ClassCastException when the PEM entry is not a public key.
		PublicKey key = (PublicKey) pr.readObject();
		pr.close();
		return key;
		
	}
	
	public static X509Certificate loadCert(String filename, String password) throws IOException {
		
		loadProvider();
		FileInputStream is = new FileInputStream(filename);
		// The Password object acts as the PEMReader's password source for encrypted entries.
		PEMReader pr = new PEMReader(new InputStreamReader(is), new Password(password));
		// The cast throws ClassCastException when the first PEM entry is not a certificate.
		X509Certificate cert = (X509Certificate) pr.readObject();
		pr.close();
		is.close();
		return cert;
		
	}
	
	public static PrivateKey loadPrivateKey(String filename, String password) throws IOException {
								
		// The file must hold a key pair entry; only its private half is returned.
		return loadKeyPair(filename, password).getPrivate();
		
	}

	public static PrivateKey loadPrivateKey(InputStream is, String password) throws IOException {
		
		return loadKeyPair(is, password).getPrivate();
		
	}

	public static KeyPair loadKeyPair(String filename, String password) throws IOException {
								
		loadProvider();
		FileInputStream is = new FileInputStream(filename);
		KeyPair keyPair = loadKeyPair(is, password);
		is.close();
		return keyPair;
		
	}

	public static KeyPair loadKeyPair(InputStream is, String password) throws IOException {
								
		loadProvider();
		PEMReader pr = new PEMReader(new InputStreamReader(is), new Password(password));
		// The cast throws ClassCastException when the first PEM entry is not a key pair.
		KeyPair keyPair = (KeyPair) pr.readObject(); 
		pr.close();
		return keyPair;
		
	}

	public static KeyPair randomKeyPair(final String algorithm, final int keySize) throws NoSuchAlgorithmException {
		
		loadProvider();
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm);
        // keySize is in bits for the chosen algorithm; for example, randomKeyPair("RSA", 2048)
        // gives a 2048-bit RSA pair.
        keyGen.initialize(keySize, new SecureRandom());
        return keyGen.generateKeyPair();
        
	}
	
    public static MimeMessage signMail(MimeMessage msg, X509Certificate cert, PrivateKey pk, Session session)
												throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
														NoSuchProviderException, CertStoreException, SMIMEException,
															MessagingException {
        
		List<X509Certificate> certList = new ArrayList<X509Certificate>();
		certList.add(cert);
		// Collection store that holds only the signer's certificate, created through the "BC"
		// provider, which must already be registered or the call throws NoSuchProviderException.
		CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");

        // Issuer name and serial number identify the signer's certificate in the encryption key
        // preference attribute.
        IssuerAndSerialNumber iss = new IssuerAndSerialNumber(new X509Name(cert.getIssuerDN().getName()), cert.getSerialNumber());

        SMIMECapabilityVector caps = new SMIMECapabilityVector();

        // The capabilities are listed in preference order: triple DES, then 128-bit RC2, then DES.
        caps.addCapability(SMIMECapability.dES_EDE3_CBC);
        caps.addCapability(SMIMECapability.rC2_CBC, 128);
        caps.addCapability(SMIMECapability.dES_CBC);

        ASN1EncodableVector attrs = new ASN1EncodableVector();

        // These signed attributes advertise the signer's ciphers and which certificate to encrypt
        // replies to.
        attrs.add(new SMIMECapabilitiesAttribute(caps));
        attrs.add(new SMIMEEncryptionKeyPreferenceAttribute(iss));

        SMIMESignedGenerator gen = new SMIMESignedGenerator();
        // Signs with a SHA-256 digest.
        gen.addSigner(pk, cert, SMIMESignedGenerator.DIGEST_SHA256, new AttributeTable(attrs), null);
        // Embeds the certificate so recipients can verify the signature without obtaining it
        // separately.
        gen.addCertificatesAndCRLs(certs);
        	
        // Produces the multipart/signed body that holds the original message content and its
        // signature.
        MimeMultipart mm = gen.generate(msg, "BC");

        // A new message is built, and only the sender, the To, Cc and Bcc recipients and the
        // subject are copied from msg.
        MimeMessage body = new MimeMessage(session);
        
        body.addFrom(msg.getFrom());
        body.addRecipients(Message.RecipientType.TO, msg.getRecipients(Message.RecipientType.TO));
        body.addRecipients(Message.RecipientType.CC, msg.getRecipients(Message.RecipientType.CC));
        body.addRecipients(Message.RecipientType.BCC, msg.getRecipients(Message.RecipientType.BCC));
        body.setSubject(msg.getSubject());

        body.setContent(mm, mm.getContentType());
        // saveChanges brings the headers, such as Content-Type, in line with the new signed
        // content.
        body.saveChanges();
        
        return body;
        
    }

}
