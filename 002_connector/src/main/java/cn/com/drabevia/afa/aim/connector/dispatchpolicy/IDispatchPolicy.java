/*
 * Contract for picking one URL from a list for a target device.
 */
package cn.com.drabevia.afa.aim.connector.dispatchpolicy;

import cn.com.drabevia.afa.aim.connector.util.URL;

import java.util.List;

public interface IDispatchPolicy {
	public URL selectUrl(List<URL> urls, String toDevName);
}
