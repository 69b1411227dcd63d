/*
 * Reads one object with standard Java serialization; an empty or truncated array fails with an
 * IOException while the stream header is read.
 */
package cn.com.drabevia.afa.rpc.common.serialization.jdk;

import cn.com.drabevia.afa.rpc.common.serialization.IDeserializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

class JdkDeserializer implements IDeserializer {
	@Override
	public <T> T deserialize(byte[] serializedData) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serializedData));
		return (T) ois.readObject();
	}
}
