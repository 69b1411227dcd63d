/*
 * Turns bytes back into an object whose type the caller picks through an unchecked cast.
 */
package cn.com.drabevia.afa.rpc.common.serialization;

import java.io.IOException;

public interface IDeserializer {
	<T> T deserialize(byte[] serializedData) throws IOException, ClassNotFoundException;
}
