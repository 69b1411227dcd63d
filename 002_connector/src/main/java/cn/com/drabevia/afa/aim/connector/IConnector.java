/*
 * Contract for a client connection that carries messages of type T. Configure the listener and
 * socket options, connect, then send with a reply future or push without one, and finally destroy.
 */
package cn.com.drabevia.afa.aim.connector;

import cn.com.drabevia.afa.aim.connector.future.IFuture;

import java.io.IOException;

public interface IConnector<T> {
    
    void connect() throws IOException;
    
    void destroy();
    
    IFuture send(T message, int timeoutMillis) throws IOException;
    
    void setMessageListener(IMessageListener<T> messageListener);

    void setTcpNoDelay(boolean on);

    void setSoLinger(int linger);

    void setSoKeepAlive(boolean on);

    void setWriteBufferHighWaterMark(int writeBufferHighMark);
    
    void setWriteBufferLowWaterMark(int writeBufferLowMark);
    
    boolean isConnected();
    
    void pushMsg(T message) throws IOException;

}
