/*
 * Stand-in for the AIM listener (lsr) service interface; only its exception is used: a message for
 * an AIM device that could not be sent.
 */
package cn.com.drabevia.afa.lsr.spi;

import cn.com.drabevia.afa.bus.MessageBusException;

public interface IAimLsrService {

	class AimOutException extends Exception {
		private static final long serialVersionUID = 1L;

		public AimOutException(String message) {
			super(message);
		}

		public AimOutException(String message, Throwable cause) {
			super(message, cause);
		}

		public static AimOutException valueOf(MessageBusException e) {
			return new AimOutException(e.getMessage(), e);
		}
	}
}
