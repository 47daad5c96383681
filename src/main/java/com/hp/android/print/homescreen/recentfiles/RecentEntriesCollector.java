/*
 * Merges entries from several keyed loads into one sorted list for a RecentListener. load clears
 * the entries and pending keys, stores the listener, and passes each key from getItems through
 * addPending, which calls the subclass's loadFor; each load answers with onBatchLoaded. The first
 * answer while others are still pending starts a timer, so partial results appear after
 * BATCH_TIMEOUT_MS; once every key has answered, the full list is published and onCollected fires.
 * cancel only sets a flag that stops notifyIfReady and onCollected.
 */
package com.hp.android.print.homescreen.recentfiles;

import android.os.CountDownTimer;

import com.hp.android.print.homescreen.recent.Entity;
import com.hp.android.print.homescreen.recent.EntityLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class RecentEntriesCollector<T extends Entity, K> extends EntityLoader<RecentListener<T, K>> {

    public static final int BATCH_TIMEOUT_MS = 3000;
    protected RecentListener<T, K> listener;
    protected boolean cancelled = false;

    private boolean batchReady = false;
    private boolean collectingFresh;

    private CountDownTimer batchTimer;

    private List<T> entries = new ArrayList<T>();
    private Set<Object> pendingKeys = new HashSet<Object>();

    protected abstract K[] getItems();

    protected abstract void loadFor(K term);

    protected abstract Comparator<T> getComparator();

    // publishes at most 15 entries, sorted by the comparator
    private void notifyIfReady() {
        if (!cancelled) {
            int count = entries.size() < 15 ? entries.size() : 15;

            if (!entries.isEmpty()) {
                Collections.sort(entries, getComparator());
                listener.setEntities(entries.subList(0, count));
            }
        }
    }

    @Override
    public final void load(final RecentListener<T, K> listener) {
        entries.clear();
        pendingKeys.clear();

        cancelled = false;
        collectingFresh = true;
        this.listener = listener;
        for (K key : getItems()) {
            addPending(key);
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    protected synchronized void onBatchLoaded(List<T> items, K key) {
        pendingKeys.remove(key);

        // first result while others are still loading: show partial results after a timeout
        if (collectingFresh && !pendingKeys.isEmpty()) {
            entries.clear();
            collectingFresh = false;
            batchReady = false;

            batchTimer = new CountDownTimer(BATCH_TIMEOUT_MS, BATCH_TIMEOUT_MS) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    batchReady = true;
                    notifyIfReady();
                }
            };
            batchTimer.start();
        }

        entries.addAll(items);

        if (pendingKeys.isEmpty()) {
            batchReady = true;
            if (batchTimer != null) {
                batchTimer.cancel();
            }
        }

        if (batchReady) {
            notifyIfReady();
        }

        if (pendingKeys.isEmpty() && !cancelled) {
            listener.onCollected();
        }
    }

    public boolean isPending() {
        return !pendingKeys.isEmpty();
    }

    public void addPending(K key) {
        // The key is added before loadFor, so a load that answers before returning still finds and
        // removes it.
        pendingKeys.add(key);
        loadFor(key);
    }

}
