/*
 * Looks up a dispatch policy by name through the extension loader. A null or empty name means
 * "default", and any lookup failure is rethrown as AimConnetorException carrying the name.
 */
package cn.com.drabevia.afa.aim.connector.dispatchpolicy;

import cn.com.drabevia.afa.aim.connector.AimConnetorException;
import cn.com.drabevia.afa.aim.connector.util.ExtensionLoader;

public class DispatchPolicyFactory {

	private static final String DEFAULT_POLICY = "default";
	public static IDispatchPolicy getDispatchPolicy(String name)
			throws AimConnetorException {
		if(name==null||name.isEmpty())name=DEFAULT_POLICY;
		try{
			return ExtensionLoader.getLoader(IDispatchPolicy.class).getExtension(name);
		}catch (Exception e) {
			throw new AimConnetorException("Failed to find the dispacth policy["+name+"]",e);
		}
		
	}

}
