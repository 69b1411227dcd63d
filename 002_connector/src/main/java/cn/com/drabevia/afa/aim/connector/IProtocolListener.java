/*
 * Application callbacks for incoming traffic. Report, request and control messages arrive as mc,
 * tc, a mode byte and a JSON body, and request and control return a JSON reply. The deploy
 * callbacks deal with a file name.
 */
package cn.com.drabevia.afa.aim.connector;

import com.aim.alibaba.fastjson.JSONObject;

public interface IProtocolListener {

    void reportListener(String mc, String tc, byte mode, JSONObject msg) throws AppHandlerException;
    
    String deployDownloadListener(String fileName) throws AppHandlerException;
    
    void deployUploadListener(boolean isSuccess, String fileName) throws AppHandlerException;
    
    JSONObject requestListener(String mc, String tc, byte mode, JSONObject msg) throws AppHandlerException;
    
    JSONObject controlListener(String mc, String tc, byte mode, JSONObject msg) throws AppHandlerException;
}
