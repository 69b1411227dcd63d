package cn.com.drabevia.afa.aim.connector;

import com.aim.alibaba.fastjson.JSONObject;

/**
 * Handlers per message kind. Request and control handlers return a JSON reply, and any handler may
 * throw AppHandlerException.
 */
public interface IProtocolListener {

    void reportListener(String from, String shortName, byte awMessageType, JSONObject msg) throws AppHandlerException;
    
    String deployDownloadListener(String version) throws AppHandlerException;
    
    void deployUploadListener(boolean isSuccess, String msg) throws AppHandlerException;
    
    JSONObject requestListener(String from, String shortName, byte request, JSONObject msg) throws AppHandlerException;
    
    JSONObject controlListener(String from, String shortName, byte control, JSONObject msg) throws AppHandlerException;
}
