/*
 * Stand-in for the platform's RequestMessage: asks the receiving hub (or an out service) to run trade
 * mc/tc on the data; the session id is the request id its reply comes back under.
 */
package cn.com.drabevia.afa.bus.message;

public class RequestMessage extends Message {
	private static final long serialVersionUID = 1L;

	private String mc;
	private String tc;
	private boolean binaryMode;
	private int timeout;
	private Object reqContext;

	public String getMC() {
		return mc;
	}

	public void setMC(String mc) {
		this.mc = mc;
	}

	public String getTC() {
		return tc;
	}

	public void setTC(String tc) {
		this.tc = tc;
	}

	public void setBinaryMode(boolean binaryMode) {
		this.binaryMode = binaryMode;
	}

	/** Milliseconds. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getSessionID() {
		return getRequestId();
	}

	public void setSessionID(String sessionID) {
		setRequestId(sessionID);
	}

	public void addPropertiesMap(String name, String value) {
		setProperty(name, value);
	}

	/** What the requesting side needs to route the response back (channel connection and such). */
	public Object getReqContext() {
		return reqContext;
	}

	public void setReqContext(Object reqContext) {
		this.reqContext = reqContext;
	}
}
