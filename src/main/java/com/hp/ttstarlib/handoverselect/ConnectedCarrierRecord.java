package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;

public class ConnectedCarrierRecord extends CarrierRecord
{
      /**
     * The constructor.
     *
     * @param record The NdefRecord
     */
    ConnectedCarrierRecord(NdefRecord record)
    {
        super(record);
    }

    @Override
        /* package */byte getRecordTnf()
    {
        //WKT
        return NdefRecord.TNF_WELL_KNOWN;
    }

    @Override
        /* package */byte[] getRecordType()
    {
        //"Cc".
        return "Cc".getBytes(Charset.forName("UTF-8"));
    }

    @Override
        /* package */byte[] getRecordPayload()
    {
        return mRecordPayload;
    }

    @Override
        /* package */boolean parseRecord()
    {
        //Does not need parsing, having a payload is enough.
        boolean result = super.parseRecord();

        // Any record with a payload counts as parsed; no payload content is checked.
        if ((!result) &&
                (mRecordPayload != null))
        {
            mRecordParsed = true;
        }
        result = mRecordParsed;

        return result;
    }
}
