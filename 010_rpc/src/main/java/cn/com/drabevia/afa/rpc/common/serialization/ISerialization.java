/*
 * Pairs a serializer with its deserializer and says which classes the format accepts.
 */
package cn.com.drabevia.afa.rpc.common.serialization;

public interface ISerialization {
	ISerializer getSerializer();
	IDeserializer getDeserializer();
	boolean accept(Class<?> clazz);
}
