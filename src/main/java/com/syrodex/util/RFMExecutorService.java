/*
 * Hands out one single-thread executor held through a soft reference, so the garbage collector may
 * reclaim it under memory pressure; getExecutorService builds a fresh pool and a new reference
 * whenever the old one has been cleared.
 */
package com.syrodex.util;

import java.lang.ref.SoftReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RFMExecutorService {

    private SoftReference<ExecutorService> executorRef;

    private static final RFMExecutorService sInstance = new RFMExecutorService();

    private RFMExecutorService(){
        executorRef = new SoftReference<ExecutorService>(createExecutor());
    }

    public static RFMExecutorService instance(){
        return sInstance;
    }

    public ExecutorService getExecutorService(){
        ExecutorService executor = executorRef.get();
        if(executor == null){
            executor = createExecutor();
            executorRef = new SoftReference<ExecutorService>(executor);
        }
        return executor;
    }
    /**
     * A single thread means submitted tasks run one at a time, in the order they were queued.
     */
    private ExecutorService createExecutor(){
        return Executors.newFixedThreadPool(1);
    }
}
