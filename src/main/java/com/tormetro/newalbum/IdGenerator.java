/*
 * Counts up from 1 atomically, so calls from any thread get distinct ids until the int wraps.
 */
package com.tormetro.newalbum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out notification ids and PendingIntent request codes, a new one on every call.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {

        return lastId.incrementAndGet();

    }

}
