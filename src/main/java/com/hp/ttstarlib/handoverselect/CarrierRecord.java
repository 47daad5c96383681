package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

/**
 * The CarrierRecord class is a base class from which carrier data type classes should be derived.
 *
 */
public abstract class CarrierRecord extends HandoverSelectRecord
{
    /**
     * -1 marks "not set"; any negative value counts as unset.
     */
    private byte mCarrierPowerState = -1;

    /**
     * The constructor.
     *
     * @param record The NdefRecord
     */
    protected CarrierRecord(NdefRecord record)
    {
        super(record);
    }

    /**
     *
     * @return A valid CarrierPowerState.
     */
    /* package */byte getCarrierPowerState()
    {
        byte result = mCarrierPowerState;

        //if carrier power is not set, set to enabled.
        if (mCarrierPowerState < 0)
        {
            // An unset power state is reported as 1 (enabled).
            result = 1;
        }

        return result;
    }

    /**
     * Sets the carrier power. typically called by AC to put the Power state on the Carrier record!
     *
     * @param carrierPowerState The power state of the carrier (on/off).
     */
    /* package */void setCarrierPowerState(byte carrierPowerState)
    {
        mCarrierPowerState = carrierPowerState;
    }
}
