package cn.com.drabevia.afa.core.serialization;

import com.alibaba.com.caucho.hessian.io.Hessian2Input;
import com.alibaba.com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SerializationUtils {
	/** 序列化对象
	 * @param obj 可被序列化的对象
	 * @return 序列化后的字节数组
	 * @throws IOException
	 */
	public static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Hessian2Output ho = new Hessian2Output(baos);

		ho.setSerializerFactory(HessianSerializerFactory.SERIALIZER_FACTORY);
		ho.writeObject(obj);
		ho.flush();

		return baos.toByteArray();
	}

	/** 反序列化对象
	 * 调用此方法需要自行判断泛型类型的有效性 
	 * @param serializedData 序列化后的字节数组
	 * @return 对象
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static <T> T deserialize(byte[] serializedData)
			throws IOException, ClassNotFoundException {
		return deserialize(serializedData, 0, serializedData.length);
	}

	/** 反序列化对象
	 * 调用此方法需要自行判断泛型类型的有效性 
	 * @param serializedData 序列化后的字节数组
	 * @param offset 字节数组中开始读取的索引
	 * @param length 字节数组中读取对象的长度
	 * @return 对象
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] serializedData, int offset, int length)
			throws IOException, ClassNotFoundException {
		Hessian2Input hi = new Hessian2Input(new ByteArrayInputStream(serializedData, offset, length));
		hi.setSerializerFactory(HessianSerializerFactory.SERIALIZER_FACTORY);
		return (T) hi.readObject();
	}
}
