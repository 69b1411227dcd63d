/*
 * Stand-in for the platform Java engine's TCResult: the result every technical component hands back
 * to the trade script (status 0 failure, 1 success, 2 timeout; error code and message; output params).
 */
package cn.com.drabevia.afa.svc.javaengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TCResult {
	private final int status;
	private String errorCode;
	private String errorMsg;
	private List<Object> outputParams;

	public TCResult(int status) {
		this.status = status;
	}

	public TCResult(int status, String errorCode, Throwable cause) {
		this(status, errorCode, messageOf(cause));
	}

	private TCResult(int status, String errorCode, String errorMsg) {
		this.status = status;
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	/** No outputs give a null output list; otherwise the outputs in the given order. */
	public static TCResult newSuccessResult(Object... outputs) {
		TCResult result = new TCResult(1);
		if (outputs != null && outputs.length > 0) {
			result.outputParams = new ArrayList<Object>(Arrays.asList(outputs));
		}
		return result;
	}

	public static TCResult newFailureResult(String errorCode, String errorMsg) {
		return new TCResult(0, errorCode, errorMsg);
	}

	public static TCResult newFailureResult(String errorCode, Throwable cause) {
		return new TCResult(0, errorCode, cause);
	}

	private static String messageOf(Throwable cause) {
		if (cause == null) {
			return null;
		}
		return cause.getMessage() != null ? cause.getMessage() : cause.toString();
	}

	public int getStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public List<?> getOutputParams() {
		return outputParams;
	}

	@Override
	public String toString() {
		return "TCResult[status=" + status + ", errorCode=" + errorCode + ", errorMsg=" + errorMsg + ", outputs=" + outputParams + "]";
	}
}
