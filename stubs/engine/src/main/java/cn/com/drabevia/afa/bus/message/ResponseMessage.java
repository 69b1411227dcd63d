/*
 * Stand-in for the platform's ResponseMessage: the response to a request, under the request's
 * session id; the waiting ResponseFuture gets its data.
 */
package cn.com.drabevia.afa.bus.message;

public class ResponseMessage extends Message {
	private static final long serialVersionUID = 1L;

	private Object reqContext;

	public String getSessionID() {
		return getRequestId();
	}

	public void setSessionID(String sessionID) {
		setRequestId(sessionID);
	}

	public Object getReqContext() {
		return reqContext;
	}

	public void setReqContext(Object reqContext) {
		this.reqContext = reqContext;
	}

	@Override
	public Object getReplyValue() {
		return getData();
	}
}
