/*
 * Stand-in for the platform's svc OutServiceClient: calls through an outbound channel (接出渠道)
 * service, looked up by identifier in the scoreboard, over the message bus. The request is a
 * RequestMessage carrying the data map (MC and TC also as message codes); asyncRequest returns the
 * ResponseFuture the channel's reply completes.
 */
package cn.com.drabevia.afa.svc.util;

import cn.com.drabevia.afa.bus.MessageBusException;
import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.bus.message.RequestMessage;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.svc.future.ResponseFuture;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.util.future.IFuture;

import java.util.Map;

public class OutServiceClient {

	public static IFuture asyncRequest(String srvIdentifier, Map<String, Object> data, int timeoutMillis) throws CommException {
		ResponseFuture future = new ResponseFuture(timeoutMillis);
		try {
			sendRequest(srvIdentifier, data, future.getId(), timeoutMillis);
		} catch (CommException e) {
			ResponseFuture.exceptionCaught(future.getId(), e);
			throw e;
		}
		return future;
	}

	public static void send(String srvIdentifier, Map<String, Object> data) throws CommException {
		sendRequest(srvIdentifier, data, null, 0);
	}

	private static void sendRequest(String srvIdentifier, Map<String, Object> data, String requestId, int timeoutMillis) throws CommException {
		EnvContextHolder holder = EnvContextHolder.getHolder();
		VDService service = holder.getScoreboard().getVDService(srvIdentifier);
		if (service == null) {
			throw new CommException("No out service named " + srvIdentifier);
		}
		RequestMessage message = MessageFactory.createRequestMessage();
		message.setMC((String) data.get("MC"));
		message.setTC((String) data.get("TC"));
		message.setTimeout(timeoutMillis);
		message.setSessionID(requestId);
		message.setSourceDevice(holder.getVDModule());
		message.setDestinationDevice(service);
		message.setData(data);
		try {
			holder.getBus().sendMessage(message);
		} catch (MessageBusException e) {
			throw new CommException(e.getMessage(), e);
		}
	}

	public static class CommException extends Exception {
		private static final long serialVersionUID = 1L;

		public CommException(String message) {
			super(message);
		}

		public CommException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
