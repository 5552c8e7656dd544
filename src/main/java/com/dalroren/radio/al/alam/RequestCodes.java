/*
 * A counter shared by the whole process: next() increments it atomically, so threads that call at
 * the same time still get different codes. The first code is 1.
 */
package com.dalroren.radio.al.alam;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one different from those before it, so that PendingIntents that
 * differ only in their extras are kept apart.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * Returns a request code not handed out before in this process.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
