/*
 * Callback handed each inbound message of type T.
 */
package cn.com.drabevia.afa.aim.connector;

public interface IMessageListener<T> {
    
    void messageReceived(T msg);
}
