/*
 * Admits requests in the order they are tracked, up to a fixed number of slots. track queues a
 * request and release frees a slot; both then fill the free slots from the head of the queue,
 * handing each request to the starter and keeping its task under the id. Both methods are
 * synchronized, so the starter runs under the tracker's lock. Each started request must be
 * released by its id, or its slot is never given back.
 */
package com.hp.android.print.utils;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs at most a given number of requests at once: a tracked request starts when a slot is free,
 * otherwise it waits in line until a running one is released.
 */
public class RequestTracker<T>
{
    /** Starts one request and gives back its running task. */
    public interface TaskStarter<T>
    {
        AsyncTask start(@NonNull T request);
    }

    private final int maxConcurrent;
    private final TaskStarter<T> starter;
    /**
     * Only the size of this map decides whether a slot is free; release removes the id's entry.
     */
    private final Map<Long, AsyncTask> running = new HashMap<Long, AsyncTask>();
    /**
     * Ids in arrival order; the request itself is looked up in waiting when its turn comes.
     */
    private final ArrayDeque<Long> waitingIds = new ArrayDeque<Long>();
    private final Map<Long, T> waiting = new HashMap<Long, T>();

    public RequestTracker(int maxConcurrent, TaskStarter<T> starter)
    {
        this.maxConcurrent = maxConcurrent;
        this.starter = starter;
    }

    public synchronized void track(Long id, T request)
    {
        waitingIds.add(id);
        waiting.put(id, request);
        startWaiting();
    }

    public synchronized void release(Long id)
    {
        // Releasing an id that is not running frees nothing, but waiting requests are still
        // offered any free slot.
        running.remove(id);
        startWaiting();
    }

    private void startWaiting()
    {
        // Example: with maxConcurrent 2, tracking a, b and c starts a and b and leaves c waiting;
        // release(a) then starts c. A maxConcurrent of 0 or less starts nothing.
        while (running.size() < maxConcurrent && !waitingIds.isEmpty())
        {
            Long id = waitingIds.poll();
            running.put(id, starter.start(waiting.remove(id)));
        }
    }
}
