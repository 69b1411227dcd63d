/*
 * Answers a request the pool refused with SERVER_BUSY on the submitting thread; the pool must hold
 * only InvocationTask objects or the cast fails.
 */
package cn.com.drabevia.afa.rpc.server;

import cn.com.drabevia.afa.rpc.common.message.RpcResponse;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

class RejectedPolicy implements RejectedExecutionHandler {
	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		InvocationTask task = (InvocationTask) r;
		task.sendResponse(RpcResponse.SERVER_BUSY, "Failed to invoke remote proxy method, Caused by: server is too busy");
	}
}
