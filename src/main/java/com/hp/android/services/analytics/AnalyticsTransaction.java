/*
 * Holds one e-commerce order's totals, passes it between components as a Parcelable, and converts
 * it into a Google Analytics transaction hit map. Each new instance gets a random UUID as its
 * order ID. Items built from the instance copy that ID, so their hits refer to the same order.
 */
package com.hp.android.services.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.UUID;

public class AnalyticsTransaction implements Parcelable
{
    static final String TAG = AnalyticsService.class.getName();

    private String orderId;
    private double revenue = 0.0;
    private String affiliation;
    private double shipping = 0.0;
    private double tax = 0.0;


    public AnalyticsTransaction()
    {
        orderId = UUID.randomUUID().toString();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: orderId, revenue, affiliation,
     * shipping, tax. Changing one side without the other shifts every later value.
     */
    private AnalyticsTransaction(Parcel in)
    {
        orderId = in.readString();
        revenue = in.readDouble();
        affiliation = in.readString();
        shipping = in.readDouble();
        tax = in.readDouble();
    }

    public String getOrderId()
    {
        return this.orderId;
    }

    public void setRevenue(double revenue)
    {
        this.revenue = revenue;
    }

    /**
     * Builds the hit map from the current fields, using the order ID as the transaction ID. The
     * map therefore reflects any setRevenue call made before this one.
     */
    public Map<String, String> toMap()
    {
        com.google.android.gms.analytics.HitBuilders.TransactionBuilder transaction = new com.google.android.gms.analytics.HitBuilders.TransactionBuilder()
                .setTransactionId(this.orderId)
                .setAffiliation(this.affiliation)
                .setRevenue(this.revenue)
                .setTax(this.tax)
                .setShipping(this.shipping);

        return transaction.build();
    }

    public Map<String, String> toAnalyticsTransaction()
    {
        return toMap();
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
        parcel.writeDouble(revenue);
        parcel.writeString(affiliation);
        parcel.writeDouble(shipping);
        parcel.writeDouble(tax);
    }

    /**
     * Lets Android rebuild instances from a parcel, for example from an intent extra. The required
     * overrides delegate to fromParcel and newTypedArray.
     */
    public static final Creator<AnalyticsTransaction> CREATOR = new Creator<AnalyticsTransaction>()
    {
        @Override
        public AnalyticsTransaction createFromParcel(Parcel source)
        {
            return fromParcel(source);
        }

        public AnalyticsTransaction fromParcel(Parcel in)
        {
            return new AnalyticsTransaction(in);
        }

        @Override
        public AnalyticsTransaction[] newArray(int size)
        {
            return newTypedArray(size);
        }

        public AnalyticsTransaction[] newTypedArray(int size)
        {
            return new AnalyticsTransaction[size];
        }
    };
}
