/*
 * Picks the ISerialization extension named by the URL's serialization parameter, falling back to
 * the default name when it is absent, and turns any lookup failure into an RpcException that keeps
 * the original cause.
 */
package cn.com.drabevia.afa.rpc.common.serialization;

import static cn.com.drabevia.afa.rpc.common.RpcConstants.DEFAULT_SERIALIZATION;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.KEY_SERIALIZATION;

import cn.com.drabevia.afa.rpc.common.ExtensionLoader;
import cn.com.drabevia.afa.rpc.common.RpcException;
import cn.com.drabevia.afa.util.URL;

public class SerializationFactory {
	public static ISerialization getSerialization(URL url) throws RpcException {
		String name = url.getParameter(KEY_SERIALIZATION, DEFAULT_SERIALIZATION);
		try {
			return ExtensionLoader.getLoader(ISerialization.class).getExtension(name);
		} catch (Exception e) {
			throw new RpcException(e.getMessage(), e);
		}
	}
}
