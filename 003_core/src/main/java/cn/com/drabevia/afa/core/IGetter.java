package cn.com.drabevia.afa.core;

/**
 * Supplies a value of type T.
 *
 * @param <T> specifies the class of the value returned by the get command
 */
public interface IGetter<T> {
	/**
	 * Has a single abstract method, so a lambda can implement it.
	 */
	public T get();
}
