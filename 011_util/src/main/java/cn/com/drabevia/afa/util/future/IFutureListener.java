/*
 * Listener for IFuture.addListener; its one callback receives the future and may throw.
 */
package cn.com.drabevia.afa.util.future;

import java.util.EventListener;

public interface IFutureListener extends EventListener {

	void operationCompleted(IFuture future) throws Exception;
}
