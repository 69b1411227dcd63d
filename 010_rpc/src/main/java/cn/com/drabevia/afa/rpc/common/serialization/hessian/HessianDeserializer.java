/*
 * Reads one Hessian 2 object from a byte array, resolving classes through the shared
 * HessianSerializerFactory and so the calling thread's context class loader; the result is cast
 * unchecked.
 */
package cn.com.drabevia.afa.rpc.common.serialization.hessian;

import cn.com.drabevia.afa.rpc.common.serialization.IDeserializer;

import com.alibaba.com.caucho.hessian.io.Hessian2Input;

import java.io.ByteArrayInputStream;
import java.io.IOException;

class HessianDeserializer implements IDeserializer {
	@Override
	public <T> T deserialize(byte[] serializedData) throws IOException, ClassNotFoundException {
		Hessian2Input hi = new Hessian2Input(new ByteArrayInputStream(serializedData));
		hi.setSerializerFactory(HessianSerializerFactory.SERIALIZER_FACTORY);
		return (T) hi.readObject();
	}
}
