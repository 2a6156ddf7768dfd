package com.solnonia.vtlib.util;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/** A random generator that each thread may use without locking. */
public class ThreadSafeRandom {

    public static ThreadLocalRandom getInstance() {
        return ThreadLocalRandom.current();
    }
}
