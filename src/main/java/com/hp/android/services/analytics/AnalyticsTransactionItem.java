/*
 * Describes one line of an e-commerce order: product, printer name, category, unit price and
 * quantity, tied to its order by the transaction's ID. It travels between components as a
 * Parcelable, becomes a Google Analytics item hit map, and can log its fields or compute a line
 * total.
 */
package com.hp.android.services.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.android.print.utils.Logger;

import java.util.Map;

public class AnalyticsTransactionItem implements Parcelable
{
    static final String TAG = AnalyticsService.class.getName();

    private String orderId;
    private String category;
    private String printerName;
    private double price;
    private long quantity;
    private String productName;


    /**
     * Only the transaction's order ID is kept, copied at construction. The transaction must
     * therefore exist first, and the item's hit shares that ID.
     */
    public AnalyticsTransactionItem(AnalyticsTransaction transaction, String printerName, double price, long quantity, String productName, String category)
    {
        this.orderId = transaction.getOrderId();
        this.printerName = printerName;
        this.price = price;
        this.quantity = quantity;
        this.productName = productName;
        this.category = category;
    }

    /**
     * Reads in the same sequence writeToParcel uses: orderId, printerName, price, quantity,
     * productName, category. This differs from the field declaration order, so follow
     * writeToParcel, not the field list, when adding data.
     */
    private AnalyticsTransactionItem(Parcel in)
    {
        orderId = in.readString();
        printerName = in.readString();
        price = in.readDouble();
        quantity = in.readLong();
        productName = in.readString();
        category = in.readString();
    }

    public Map<String, String> toMap()
    {
        // The printer name is reported as the item's SKU. The order ID links this item hit to the
        // transaction hit with the same ID.
        com.google.android.gms.analytics.HitBuilders.ItemBuilder transactionItem = new com.google.android.gms.analytics.HitBuilders.ItemBuilder()
                .setTransactionId(this.orderId)
                .setName(this.productName)
                .setSku(this.printerName)
                .setCategory(this.category)
                .setPrice(this.price)
                .setQuantity(this.quantity);

        return transactionItem.build();
    }

    public Map<String, String> toAnalyticsTransactionItem()
    {
        return toMap();
    }

    public void debugMsgAnalyticsTransactionItem()
    {
        logDetails();
    }

    public void logDetails()
    {
        Logger.info(TAG, "---------- Logging E-commerce Transaction Item: ----------");
        Logger.info(TAG, "Logging E-commerce Order ID: " + this.orderId );
        Logger.info(TAG, "Logging E-commerce Printer Name: " + this.printerName );
        Logger.info(TAG, "Logging E-commerce Price: " + this.price );
        Logger.info(TAG, "Logging E-commerce Quantity: " + this.quantity );
        Logger.info(TAG, "Logging E-commerce Product Name: " + this.productName );
        Logger.info(TAG, "Logging E-commerce Category: " + this.category );
    }

    /**
     * Returns unit price times quantity, with quantity converted to double. For example, price 2.5
     * and quantity 4 give 10.0, and quantity 0 gives 0.0.
     */
    public double getLineTotal()
    {
        return this.price * this.quantity;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(orderId);
        parcel.writeString(printerName);
        parcel.writeDouble(price);
        parcel.writeLong(quantity);
        parcel.writeString(productName);
        parcel.writeString(category);
    }

    public static final Creator<AnalyticsTransactionItem> CREATOR = new Creator<AnalyticsTransactionItem>()
    {
        @Override
        public AnalyticsTransactionItem createFromParcel(Parcel source)
        {
            return fromParcel(source);
        }

        public AnalyticsTransactionItem fromParcel(Parcel in)
        {
            return new AnalyticsTransactionItem(in);
        }

        @Override
        public AnalyticsTransactionItem[] newArray(int size)
        {
            return newTypedArray(size);
        }

        public AnalyticsTransactionItem[] newTypedArray(int size)
        {
            return new AnalyticsTransactionItem[size];
        }
    };
}
