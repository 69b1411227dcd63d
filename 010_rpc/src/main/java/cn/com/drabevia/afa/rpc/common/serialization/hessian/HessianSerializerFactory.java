/*
 * Single Hessian serializer factory whose class loader is looked up on each call as the current
 * thread's context loader.
 */
package cn.com.drabevia.afa.rpc.common.serialization.hessian;

import com.alibaba.com.caucho.hessian.io.SerializerFactory;

class HessianSerializerFactory extends SerializerFactory {
	public static final SerializerFactory SERIALIZER_FACTORY = new HessianSerializerFactory();
	
	private HessianSerializerFactory() {
        super();
	}
	
	@Override
	public ClassLoader getClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}
}
