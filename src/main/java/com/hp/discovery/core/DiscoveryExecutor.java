/*
 * Runs discovery tasks on one thread pool that every caller shares through static state. The pool
 * keeps 11 core threads and grows toward 21 only after its bounded queue of 128 tasks is full.
 * Threads above the core count exit after one idle second. When all threads are busy and the queue
 * is full, the task is rejected, and execute logs the rejection instead of throwing.
 */
package com.hp.discovery.core;

import android.support.annotation.NonNull;
import android.util.Log;

import com.hp.discovery.DiscoveryTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DiscoveryExecutor {

    private static final int CORE_POOL_SIZE = 10;
    private static final int ALT_CORE_POOL_SIZE = 11;
    private static final int MAX_POOL_SIZE = 21;
    private static final int KEEP_ALIVE_SECONDS = 1; //one second

    /**
     * With ThreadPoolExecutor, threads beyond the core count are created only once this queue is
     * full.
     */
    private static final BlockingQueue<Runnable> TASK_QUEUE = new LinkedBlockingQueue<>(128);

    private static final ThreadFactory THREAD_FACTORY =  new ThreadFactory() {
        // Starts at 1, so threads are named "wPrintTask #1", "wPrintTask #2", and so on.
        private final AtomicInteger threadCounter = new AtomicInteger(1);
       @Override
       public Thread newThread(@NonNull Runnable runnable) {
           return new Thread(runnable, "wPrintTask #" + threadCounter.getAndIncrement());
       }
   };


    /**
     * Example: tasks 1–11 start core threads and tasks 12–139 wait in the queue. Tasks 140–149 add
     * threads 12–21. With all 21 threads busy and 128 tasks queued, task 150 is rejected.
     */
    private static final Executor EXECUTOR = new ThreadPoolExecutor(ALT_CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, TASK_QUEUE, THREAD_FACTORY);

    /**
     * Runs the task on the shared executor; a rejected task is only logged.
     * @param task
     */
    public static <T extends DiscoveryTask> void execute(T task){
        try {
            task.executeOnExecutor(EXECUTOR);
        } catch (RejectedExecutionException e){
            Log.e("DiscoveryUtils", "RejectedExecutionException received");
        }
    }
}
