package cn.com.drabevia.afa.aim.connector.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A counter that never hands out a negative value: on overflow it goes on from 0.
 */
public class AtomicPositiveInteger {

	private final AtomicInteger value = new AtomicInteger();

	public int getAndIncrement() {
		return value.getAndIncrement() & Integer.MAX_VALUE;
	}
}
