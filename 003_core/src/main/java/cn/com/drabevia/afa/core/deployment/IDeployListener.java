/*
 * Callback notified with (ResourceType, string) pairs after resources deploy and before they
 * undeploy; either hook may throw DeployException.
 */
package cn.com.drabevia.afa.core.deployment;

import cn.com.drabevia.afa.util.Pair;

public interface IDeployListener {
	public void afterDeploy(Pair<ResourceType, String>[] deployedResources) throws DeployException;
	
	public void beforeUndeploy(Pair<ResourceType, String>[] undeployedResources) throws DeployException;
}
