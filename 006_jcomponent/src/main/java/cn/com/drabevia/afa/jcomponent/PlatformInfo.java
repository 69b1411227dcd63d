/*
 * Exposes the platform instance name as a synchronous component: P_getInstanceName reads it from
 * PlatformEnviroment and returns it as the single output param instanceName.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.core.config.loader.PlatformEnviroment;
import cn.com.drabevia.afa.svc.javaengine.TCResult;

import galaxy.ide.tech.cpt.Component;
import galaxy.ide.tech.cpt.ComponentGroup;
import galaxy.ide.tech.cpt.OutParams;
import galaxy.ide.tech.cpt.Param;
import galaxy.ide.tech.cpt.Return;
import galaxy.ide.tech.cpt.Returns;

@ComponentGroup(level = "平台", groupName = "平台内嵌类组件")
public class PlatformInfo {


    /**
     * 获取平台实例名称
     */
	@OutParams(param = {
		@Param(name = "instanceName", comment = "实例名称", type=String.class)
	})
	@Returns(returns = {
	    @Return(id = "0", desp = "失败"),
	    @Return(id = "1", desp = "成功"),
	})
	@Component( label = "获取实例名称", 
				style = "判断型",
				type  = "同步组件",
				comment = "获取运行平台实例名称", 
				author = "Anonymous", 
				date = "2016-12-15 03:19:42"
	)
	public static TCResult P_getInstanceName() {
		// This method always builds a success result; it has no branch that yields the declared
		// failure return 0.
		return TCResult.newSuccessResult(new Object[] { PlatformEnviroment.getInstanceName() });
	}
}
