/*
 * Loads a business component class by the names in __BUILTIN__ and delegates execution to an
 * instance of it. On the first call the package and component names are checked for blanks, the
 * class is loaded and must extend BCScript, and its three-JavaDict constructor is invoked. Each
 * failure records a global error and returns the exception end.
 */
package cn.com.drabevia.afa.jcomponent.bc;

import cn.com.drabevia.afa.jcomponent.GlobalErrorHolder;
import cn.com.drabevia.afa.svc.javaengine.BCScript;
import cn.com.drabevia.afa.svc.javaengine.EndNode;
import cn.com.drabevia.afa.svc.javaengine.INode;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;

import java.lang.reflect.Constructor;

public class BComponentInvoker extends BCScript
{
	/**
	 * Cached after the first successful load, so later calls skip the lookup and go straight to
	 * the target.
	 */
	private BCScript targetScript;

	public BComponentInvoker(JavaDict __REQ__, JavaDict __RSP__, JavaDict __BUILTIN__)
	{
		super(__REQ__, __RSP__, __BUILTIN__);
	}

	@Override
	public INode execute()
	{
		if (targetScript == null)
		{
			String pkgName = (String) __BUILTIN__.getItem("pkgName");
			if (pkgName == null || pkgName.trim().isEmpty())
			{
				GlobalErrorHolder.setGlobalError("A", "ACMP0A001", "业务组件包名不能为空");
				return EndNode.EXCEPTION_END;
			}
			String bcName = (String) __BUILTIN__.getItem("bcName");
			if (bcName == null || bcName.trim().isEmpty())
			{
				GlobalErrorHolder.setGlobalError("A", "ACMP0A001", "业务组件名不能为空");
				return EndNode.EXCEPTION_END;
			}
			// Binary name of a nested class: for example, pkgName "trade" and bcName "Pay" give
			// "bc.trade$Pay".
			String scriptName = "bc." + pkgName + "$" + bcName;
			Class<?> clazz;
			try
			{
				clazz = this.getClass().getClassLoader().loadClass(scriptName);
			} catch (ClassNotFoundException e)
			{
				GlobalErrorHolder.setGlobalError("E", "ACMP0E001", "找不到业务组件");
				return EndNode.EXCEPTION_END;
			}
			if (!BCScript.class.isAssignableFrom(clazz))
			{
				GlobalErrorHolder.setGlobalError("E", "ACMP0E001", "非法业务组件");
				return EndNode.EXCEPTION_END;
			}
			try
			{
				Constructor<?> constructor = clazz.getDeclaredConstructor(JavaDict.class, JavaDict.class, JavaDict.class);
				constructor.setAccessible(true);
				// The target shares the request and response dicts but gets its own empty
				// __BUILTIN__.
				targetScript = (BCScript) constructor.newInstance(__REQ__, __RSP__, new JavaDict());
			} catch (Exception e)
			{
				GlobalErrorHolder.setGlobalError("E", "ACMP0E001", "实例化业务组件失败，原因：" + e);
				return EndNode.EXCEPTION_END;
			}
		}
		return targetScript.execute();
	}
}
