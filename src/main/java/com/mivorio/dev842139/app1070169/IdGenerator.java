package com.mivorio.dev842139.app1070169;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: each call returns a value no earlier call returned. */
final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	static int next() {
		return lastId.incrementAndGet();
	}
}
