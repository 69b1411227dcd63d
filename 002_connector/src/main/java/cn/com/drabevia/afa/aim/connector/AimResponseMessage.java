/*
 * Outcome of a request. The JSONObject constructor marks success and stores the data; the String
 * constructor marks failure and stores the error text. Only the error text can change after
 * construction.
 */
package cn.com.drabevia.afa.aim.connector;

import com.aim.alibaba.fastjson.JSONObject;

public class AimResponseMessage {
    
    private boolean isSuccess;
    private JSONObject data;
    private String exception;
    
    public AimResponseMessage(JSONObject data) {
        this.isSuccess = true;
        this.data = data;
    }
    
    public AimResponseMessage(String msg) {
        this.isSuccess = false;
        this.exception = msg;
    }
    
    public boolean isSuccess() {
        return this.isSuccess;
    }
    
    public JSONObject getData() {
        return this.data;
    }
    
    public String getException() {
        return this.exception;
    }
    
    public void setException(String msg) {
        this.exception = msg;
    }
    
    @Override
    public String toString() {
        // The error text is left out of this string.
        return "AimResponseMessage [isSuccess=" + isSuccess
                + ", data=" + data + "]";
    }
}
