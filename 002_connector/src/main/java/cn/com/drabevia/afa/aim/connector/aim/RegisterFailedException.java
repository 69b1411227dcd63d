package cn.com.drabevia.afa.aim.connector.aim;

import java.io.IOException;

/**
 * The AIM server refused or did not answer a REGISTER.
 */
public class RegisterFailedException extends IOException {

	private static final long serialVersionUID = 4530512478330817406L;

	public RegisterFailedException(String message) {
		super(message);
	}

	public RegisterFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
