/*
 * Writes an object with standard Java serialization into a byte array; the whole object graph must
 * be Serializable, and flush pushes buffered data out before the bytes are taken.
 */
package cn.com.drabevia.afa.rpc.common.serialization.jdk;

import cn.com.drabevia.afa.rpc.common.serialization.ISerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

class JdkSerializer implements ISerializer {
	@Override
	public byte[] serialize(Object objData) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(objData);
		oos.flush();
		return baos.toByteArray();
	}
}
