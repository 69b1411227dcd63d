/*
 * Resolves the codec named by the URL's "codec" parameter (default "default") through
 * ExtensionLoader. Any lookup failure comes back as an RpcException that keeps the cause.
 */
package cn.com.drabevia.afa.rpc.common.codec;

import static cn.com.drabevia.afa.rpc.common.RpcConstants.DEFAULT_CODEC;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.KEY_CODEC;

import cn.com.drabevia.afa.rpc.common.ExtensionLoader;
import cn.com.drabevia.afa.rpc.common.RpcException;
import cn.com.drabevia.afa.util.URL;

public class CodecFactory {

    public static ICodec getCodec(URL url) throws RpcException {
        String name = url.getParameter(KEY_CODEC, DEFAULT_CODEC);
        try {
            return ExtensionLoader.getLoader(ICodec.class).getExtension(name);
        } catch (Exception e) {
            throw new RpcException(e.getMessage(), e);
        }
    }
}
