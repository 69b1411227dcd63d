/*
 * Kinds of deployable resource that deploy listeners receive paired with a string.
 */
package cn.com.drabevia.afa.core.deployment;

public enum ResourceType {
	SHARE,
	
	APP,
	
	SERVICE
}
