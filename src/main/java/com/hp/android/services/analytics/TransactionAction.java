/*
 * Sends an e-commerce order as one transaction hit followed by one item hit per line item. Both
 * are read as parcelables from the intent extras.
 */
package com.hp.android.services.analytics;

import android.content.Intent;
import android.os.Parcelable;

public class TransactionAction extends AnalyticsAction
{
    private final AnalyticsTransaction transaction;
    private final Parcelable[] items;

    public TransactionAction(Intent intent)
    {
        super(intent);

        this.transaction = intent.getExtras().getParcelable("transaction");
        this.items = intent.getExtras().getParcelableArray("items");
    }

    @Override
    public void dispatch()
    {
        AnalyticsTransactionItem[] transactionItems;
        // The items extra must be present. Each element must be an AnalyticsTransactionItem or the
        // cast throws ClassCastException, and this happens before any hit is sent.
        transactionItems = new AnalyticsTransactionItem[items.length];

        // cast each received parcelable to its item type
        for (int i = 0; i < items.length; ++i)
        {
            transactionItems[i] = (AnalyticsTransactionItem)items[i];
        }

        tracker.send(transaction.toMap());

        // Item hits follow the transaction hit in array order, and each item's fields are logged
        // after it is sent.
        for (AnalyticsTransactionItem item : transactionItems)
        {
            tracker.send(item.toMap());
            item.logDetails();
        }
    }

    @Override
    public String toString()
    {
        return "Logging OrderTracker: TransactionID = " + this.transaction.getOrderId();
    }

}
