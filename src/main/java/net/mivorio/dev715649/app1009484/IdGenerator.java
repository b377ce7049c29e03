package net.mivorio.dev715649.app1009484;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives a fresh id on every call, for PendingIntent request codes.
 */
public class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    public static int nextId() {
        return last.incrementAndGet();
    }
}
