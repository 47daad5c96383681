/*
 * Bundles what NfcHandler.parseNewTag yields from one intent (the parsed handover select, the
 * parse outcome and the raw message bytes), which callers read back through plain getters.
 */
package com.hp.ttstarlib.nfc;

import com.hp.ttstarlib.handoverselect.IHandoverSelect;

/**
 * Contains a constructed handoverSelect and its related parsing result
 *
 */
public class NfcResult {

    IHandoverSelect mHandoverSelect = null;
    ParseResult mParseResult = null;
    /**
     * When built by parseNewTag, this holds the bytes of the last NDEF message in the intent, or
     * null when the intent carried no messages.
     */
    byte[] mMsgBytes = null;

    public NfcResult(IHandoverSelect hs, ParseResult result, byte[] msgBytes) {
        mHandoverSelect = hs;
        mParseResult = result;
        mMsgBytes = msgBytes;
    }

    public IHandoverSelect getHandoverSelect(){
        return this.mHandoverSelect;
    }

    public ParseResult getParseResult(){
        return this.mParseResult;
    }

    public byte[] getMsgBytes(){
        return this.mMsgBytes;
    }

    @Override
    public String toString() {
        return "com.hp.ttstarlib.nfc.ParseResult: "+getParseResult();
    }
}
