package it.etna.common;

import org.bouncycastle.openssl.PasswordFinder;

/**
 * Gives a fixed password to the PEM reader for encrypted entries.
 */
public class Password implements PasswordFinder {

	private String password;

	public Password(String password) {
		
		this.password = password;
		
	}

	public char[] getPassword() {
		
		return this.password.toCharArray();
		
	}

}
