/*
 * Callback with one notification for success and one for failure, neither carrying data.
 */
package cn.com.drabevia.afa.aim.connector;

public interface IDeployListener {
    
    void success();
    
    void fail();

}
