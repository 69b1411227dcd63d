/*
 * Stand-in for the platform distributed cache (dcm): the error a cache write reports, e.g. a value
 * of the wrong type, a syntax error in the put options or a value that is not a number.
 */
package cn.com.drabevia.afa.dcm;

public class CacheException extends Exception {
	private static final long serialVersionUID = 1L;

	public CacheException(String message) {
		super(message);
	}
}
