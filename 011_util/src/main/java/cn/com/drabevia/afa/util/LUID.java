package cn.com.drabevia.afa.util;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An identifier unique within this process (and, through its random part, across processes).
 */
public class LUID {
	private static final String PROCESS_PART = UUID.randomUUID().toString();
	private static final AtomicLong SEQUENCE = new AtomicLong();

	private final String text;

	private LUID(String text) {
		this.text = text;
	}

	public static LUID newInstance() {
		return new LUID(PROCESS_PART + "-" + SEQUENCE.incrementAndGet());
	}

	public String asLongText() {
		return text;
	}
}
