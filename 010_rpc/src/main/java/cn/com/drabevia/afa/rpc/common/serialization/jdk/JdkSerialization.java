/*
 * ISerialization over standard Java serialization, sharing one serializer and one deserializer
 * instance across callers. Only types assignable to Serializable are accepted: for example, String
 * is accepted and Object is not.
 */
package cn.com.drabevia.afa.rpc.common.serialization.jdk;

import cn.com.drabevia.afa.rpc.common.serialization.IDeserializer;
import cn.com.drabevia.afa.rpc.common.serialization.ISerialization;
import cn.com.drabevia.afa.rpc.common.serialization.ISerializer;

import java.io.Serializable;

public class JdkSerialization implements ISerialization {
	private ISerializer serializer = new JdkSerializer();
	private IDeserializer deserializer = new JdkDeserializer();
	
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
