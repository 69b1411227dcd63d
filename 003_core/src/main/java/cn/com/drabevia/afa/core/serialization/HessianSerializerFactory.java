/*
 * Provides one shared Hessian serializer factory that resolves classes through the calling
 * thread's context class loader on each lookup.
 */
package cn.com.drabevia.afa.core.serialization;

import com.alibaba.com.caucho.hessian.io.SerializerFactory;

class HessianSerializerFactory extends SerializerFactory {
	public static final SerializerFactory SERIALIZER_FACTORY = new HessianSerializerFactory();

	/**
	 * Private, so SERIALIZER_FACTORY is the only instance.
	 */
	private HessianSerializerFactory() {}

	/** 使用当前线程的上下文类加载器 */
	@Override
	public ClassLoader getClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}
}
