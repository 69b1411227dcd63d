/*
 * Callback with a single notification that takes no arguments.
 */
package cn.com.drabevia.afa.aim.connector;

public interface IOverrideListener {
    
    void override();

}
