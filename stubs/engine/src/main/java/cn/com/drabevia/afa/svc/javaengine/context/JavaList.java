/*
 * Stand-in for the platform Java engine's JavaList: the list type trade scripts pass to components.
 */
package cn.com.drabevia.afa.svc.javaengine.context;

import java.util.ArrayList;
import java.util.Arrays;

public class JavaList extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	public JavaList() {
	}

	public JavaList(Object[] items) {
		super(Arrays.asList(items));
	}

	public Object getItem(int index) {
		return get(index);
	}
}
