/*
 * Tests SensitiveWord.P_ExtractSSW, which copies the values of an application's configured keys
 * from a dict into the holder's filter map.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;

import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;
import cn.com.drabevia.afa.svc.javaengine.context.JavaTradeContextHolder;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class SensitiveWordTest {
	private final JavaTradeContextHolder holder = JavaTradeContextHolder.getHolder();

	@After
	public void clear() {
		// The holder comes from a static getter, so without this its filter map would carry over
		// into the next test.
		holder.clearFilterMap();
	}

	@Test
	public void extractsTheConfiguredKeys() {
		holder.setFilterKey("bank", Arrays.asList("password", "cardNo"));
		JavaDict source = new JavaDict();
		source.setItem("password", "123456");
		source.setItem("name", "ann");
		assertEquals(1, SensitiveWord.P_ExtractSSW(source, "bank").getStatus());
		// Only password is copied: cardNo is configured but absent from the dict, and name is
		// present but not configured.
		assertEquals(Collections.singletonMap("password", "123456"), holder.getFilterMap());
	}

	@Test
	public void unconfiguredApplicationOrNonTextValueFails() {
		JavaDict source = new JavaDict();
		source.setItem("password", 42);
		assertEquals(ErrorCode.IOCTL, SensitiveWord.P_ExtractSSW(source, "no-such-app").getErrorCode());
		holder.setFilterKey("bank2", Arrays.asList("password"));
		// A configured key whose value is the Integer 42 instead of text also fails with IOCTL.
		assertEquals(ErrorCode.IOCTL, SensitiveWord.P_ExtractSSW(source, "bank2").getErrorCode());
	}
}
