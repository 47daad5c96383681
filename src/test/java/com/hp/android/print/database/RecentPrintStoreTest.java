/*
 * Checks the order that RecentPrintStore derives from the entries it stores, and how
 * PendingActionsManager replaces its current set once that set is deactivated.
 */
package com.hp.android.print.database;

import static org.junit.Assert.assertEquals;

import com.hp.android.print.job.JobCategory;
import com.hp.android.print.pendingactions.PendingActions;
import com.hp.android.print.pendingactions.PendingActionsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The recent-print store orders the print sources by how often they were printed; the pending
 * actions start a new set once the current one is done.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentPrintStoreTest {

    /**
     * Only the data source and file type are set, and the source is stored by its label.
     */
    private static RecentPrintEntry entry(JobCategory source) {
        RecentPrintEntry entry = new RecentPrintEntry();
        entry.setDataSource(source.getLabel());
        entry.setFileType("jpg");
        return entry;
    }

    @Test
    public void mostPrintedSourcesComeFirst() {
        RecentPrintStore store = new RecentPrintStore();
        store.addRecentFile(entry(JobCategory.WEB));
        store.addRecentFile(entry(JobCategory.PHOTOS));
        store.addRecentFile(entry(JobCategory.PHOTOS));

        // A second store reads what the first one saved, so the order comes from what was stored
        // and not from one object's memory.
        List<JobCategory> sources = new RecentPrintStore().getOrderedSources();
        assertEquals(JobCategory.PHOTOS, sources.get(0));
        assertEquals(JobCategory.WEB, sources.get(1));
        assertEquals(JobCategory.values().length - 2, sources.size());
    }

    @Test
    public void finishedPendingActionsGiveWayToANewSet() {
        PendingActions first = PendingActionsManager.getCurrent();
        assertEquals(first, PendingActionsManager.getCurrent());
        // After deactivateCurrent, getCurrent hands out a new set instead of the finished one.
        PendingActionsManager.getInstance().deactivateCurrent();
        PendingActions second = PendingActionsManager.getCurrent();
        org.junit.Assert.assertNotSame(first, second);
    }
}
