/*
 * Sends byte payloads to a named virtual-device service over the message bus, either returning a
 * future at once or blocking until the reply arrives. async builds a GenericOutMessage carrying
 * the payload, an action-type property (0 for send, 1 for request), the timeout and the future's
 * id as request id, then posts it on the bus; the future goes back as output param 0. request and
 * send call the async forms, then await that future and turn the reply's data into a success
 * result or its exception into an ERR_HANDLING failure.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.bus.MessageBusException;
import cn.com.drabevia.afa.bus.message.GenericOutMessage;
import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.svc.future.ResponseFuture;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.TCResult;

public class LongSocketClient {
	private static final String PROPKEY_ACTION_TYPE = "actionType";
	private static final String PROPKEY_TIMEOUT = "timeout";
	
	private static final int ACTION_TYPE_SEND = 0;
	private static final int ACTION_TYPE_REQUEST = 1;

	public static TCResult asyncRequest(String serviceIdentifier, byte[] data, long timeout) {
		return async(ACTION_TYPE_REQUEST, serviceIdentifier, data, timeout);
	}

	public static TCResult request(String serviceIdentifier, byte[] data, long timeout) {
		TCResult result = asyncRequest(serviceIdentifier, data, timeout);
		// A status of 0 from the async step is handed back unchanged; any other status is taken to
		// carry the future in output slot 0.
		if (result.getStatus() == 0) {
			return result;
		}
		ResponseFuture future = (ResponseFuture) result.getOutputParams().get(0);
		try {
			// Blocks until the future completes; the future was built with the caller's timeout,
			// and any throwable from the wait or the cast becomes an ERR_HANDLING failure.
			future.await();
			GenericOutMessage response = (GenericOutMessage) future.get();
			if (response.getException() != null) {
				return TCResult.newFailureResult(ErrorCode.HANDLING, response.getException());
			}
			
			return TCResult.newSuccessResult(new Object[] { response.getData() });
		} catch (Throwable e) {
			return TCResult.newFailureResult(ErrorCode.HANDLING, e);
		}
	}

	public static TCResult asyncSend(String serviceIdentifier, byte[] data, long timeout) {
		return async(ACTION_TYPE_SEND, serviceIdentifier, data, timeout);
	}

	public static TCResult send(String serviceIdentifier, byte[] data, long timeout) {
		TCResult result = asyncSend(serviceIdentifier, data, timeout);
		// Same flow as request; only the action-type property sent with the message differs.
		if (result.getStatus() == 0) {
			return result;
		}
		ResponseFuture future = (ResponseFuture) result.getOutputParams().get(0);
		try {
			future.await();
			GenericOutMessage response = (GenericOutMessage) future.get();
			if (response.getException() != null) {
				return TCResult.newFailureResult(ErrorCode.HANDLING, response.getException());
			}

			return TCResult.newSuccessResult(new Object[] { response.getData() });
		} catch (Throwable e) {
			return TCResult.newFailureResult(ErrorCode.HANDLING, e);
		}
	}

	private static TCResult async(int action, String serviceIdentifier, byte[] data, long timeout){
		EnvContextHolder ctxHolder = EnvContextHolder.getHolder();
		VDService service = ctxHolder.getScoreboard().getVDService(serviceIdentifier);
		// The future is created first so its id can be stamped on the message as the request id.
		ResponseFuture future = new ResponseFuture(timeout);
		
		GenericOutMessage message = MessageFactory.createGenericOutMessage();
		message.setRequestId(future.getId());
		message.setDestinationDevice(service);
		message.setSourceDevice(ctxHolder.getVDModule());
		message.setData(data);
		message.setProperty(PROPKEY_ACTION_TYPE, action);
		message.setProperty(PROPKEY_TIMEOUT, timeout);
		try {
			sendByBus(message);
		} catch (MessageBusException e) {
			return TCResult.newFailureResult(ErrorCode.HANDLING, e);
		}

		return TCResult.newSuccessResult(new Object[] { future });
	}
	
	private static void sendByBus(GenericOutMessage message) throws MessageBusException {
		EnvContextHolder ctxHolder = EnvContextHolder.getHolder();
		ctxHolder.getBus().sendMessage(message);
	}

}
