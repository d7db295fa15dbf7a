package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Kingdee platform's id generator: ids unique within the JVM.
 */
public class ID {

    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() * 1000);

    public static String genStringId() {
        return String.valueOf(LAST.incrementAndGet());
    }
}
