/*
 * Hessian-based ISerialization holding one serializer and one deserializer instance that every
 * caller shares. It accepts only types assignable to Serializable, so a class or interface that
 * does not extend it is refused.
 */
package cn.com.drabevia.afa.rpc.common.serialization.hessian;

import cn.com.drabevia.afa.rpc.common.serialization.IDeserializer;
import cn.com.drabevia.afa.rpc.common.serialization.ISerialization;
import cn.com.drabevia.afa.rpc.common.serialization.ISerializer;

import java.io.Serializable;

public class HessianSerialization implements ISerialization {
	private ISerializer serializer = new HessianSerializer();
	private IDeserializer deserializer = new HessianDeserializer();
	
	@Override
	public ISerializer getSerializer() {
		return this.serializer;
	}
	
	@Override
	public IDeserializer getDeserializer() {
		return this.deserializer;
	}

	@Override
	public boolean accept(Class<?> clazz) {
		return Serializable.class.isAssignableFrom(clazz);
	}
}
