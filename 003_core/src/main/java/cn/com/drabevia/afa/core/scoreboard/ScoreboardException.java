/*
 * Checked exception for scoreboard failures; ShmBlock wraps every non-scoreboard error from
 * locking, reading or serializing the shared block into one.
 */
package cn.com.drabevia.afa.core.scoreboard;

/**
 * 自定义的记分板异常
 * 
 */
public class ScoreboardException extends Exception {

	private static final long serialVersionUID = -5864275197174564040L;

	public ScoreboardException() {
		super();
	}

	/**
	 * @param message
	 */
	public ScoreboardException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public ScoreboardException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public ScoreboardException(String message, Throwable cause) {
		super(message, cause);
	}
}
