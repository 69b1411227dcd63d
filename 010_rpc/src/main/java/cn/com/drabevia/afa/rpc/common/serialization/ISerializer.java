/*
 * Turns an object into bytes, failing with IOException.
 */
package cn.com.drabevia.afa.rpc.common.serialization;

import java.io.IOException;

public interface ISerializer {
	byte[] serialize(Object objData) throws IOException;
}
