package bc;

import cn.com.drabevia.afa.svc.javaengine.BCScript;
import cn.com.drabevia.afa.svc.javaengine.EndNode;
import cn.com.drabevia.afa.svc.javaengine.INode;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;

/**
 * A business component package "demo" as generated code names it: business component Hello is the
 * nested class bc.demo$Hello.
 */
public class demo {
	public static class Hello extends BCScript {
		public Hello(JavaDict __REQ__, JavaDict __RSP__, JavaDict __BUILTIN__) {
			super(__REQ__, __RSP__, __BUILTIN__);
		}

		@Override
		public INode execute() {
			__RSP__.setItem("greeting", "hello " + __REQ__.get("name"));
			return EndNode.NORMAL_END;
		}
	}
}
