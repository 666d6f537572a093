package com.talveno.fntmace;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new int on each call, for request codes that must not repeat.
 */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        return nextId.getAndIncrement();
    }
}
