/*
 * Reports an e-commerce order as one transaction hit followed by one hit per item, both read as
 * Parcelables from the request extras.
 */
package com.hp.android.services.analytics;

import android.content.Intent;
import android.os.Parcelable;

public class OrderTracker extends AbstractActionTracker {

	private final AnalyticsTransaction  transaction;
	private final Parcelable[] parcelableItems;
	
	public OrderTracker(Intent intent) {
		super(intent);
		this.transaction = (AnalyticsTransaction) intent.getExtras().getParcelable("transaction");
		this.parcelableItems = intent.getExtras().getParcelableArray("items");
	}
	
	@Override
	public void send() {
		
		// Each element of the items extra is cast to AnalyticsTransactionItem, so the array must
		// hold only that type.
		AnalyticsTransactionItem[] items = new AnalyticsTransactionItem[parcelableItems.length];
		
		for (int i = 0; i < parcelableItems.length; i++) {
			items[i] = (AnalyticsTransactionItem)parcelableItems[i];
		}
		
		// The transaction is sent before its items, and each item is logged for debugging right
		// after it is sent.
		tracker.send(transaction.toAnalyticsTransaction());
		
		for(AnalyticsTransactionItem t : items) {
			tracker.send(t.toAnalyticsTransactionItem());
			t.debugMsgAnalyticsTransactionItem();
		}
		
		
	}

	@Override
	public String toString() {
		return "Logging OrderTracker: TransactionID = " + this.transaction.getOrderId();
	}
}
