/*
 * Lets an object take a new set of parameters from a URL.
 */
package cn.com.drabevia.afa.rpc.common;

import cn.com.drabevia.afa.util.URL;

public interface IResetable {

    void reset(URL url);
}
