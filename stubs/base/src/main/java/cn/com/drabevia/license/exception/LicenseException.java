/*
 * Stand-in for the maker's licence library: the refusal it raises.
 */
package cn.com.drabevia.license.exception;

public class LicenseException extends Exception {
	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
