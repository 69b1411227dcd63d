package cn.com.drabevia.afa.rpc.common.serialization;

import cn.com.drabevia.afa.rpc.common.ExtensionLoader;
import cn.com.drabevia.afa.rpc.common.RpcException;
import cn.com.drabevia.afa.util.URL;

public class SerializationFactory {
	public static ISerialization getSerialization(URL url) throws RpcException {
		String name = url.getParameter("serialization", "hessian");
		try {
			return (ISerialization) ExtensionLoader.getLoader(ISerialization.class).getExtension(name);
		} catch (Exception e) {
			throw new RpcException(e.getMessage(), e);
		}
	}
}
