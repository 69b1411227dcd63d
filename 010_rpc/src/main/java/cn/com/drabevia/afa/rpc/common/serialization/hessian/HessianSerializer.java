/*
 * Writes any object as Hessian 2 bytes in memory through the shared HessianSerializerFactory.
 * flush comes before toByteArray so that buffered output reaches the byte array.
 */
package cn.com.drabevia.afa.rpc.common.serialization.hessian;

import cn.com.drabevia.afa.rpc.common.serialization.ISerializer;

import com.alibaba.com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class HessianSerializer implements ISerializer {
	@Override
	public byte[] serialize(Object objData) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Hessian2Output ho = new Hessian2Output(baos);
		ho.setSerializerFactory(HessianSerializerFactory.SERIALIZER_FACTORY);
		ho.writeObject(objData);
		ho.flush();
		return baos.toByteArray();
	}
}
