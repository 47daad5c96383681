package com.hp.android.print.utils;

import android.content.Context;
import android.content.Intent;

import com.hp.android.common.IntentParseException;
import com.hp.android.exception.ServiceException;

import java.io.IOException;

/**
 * Turns the intent a preview screen was started with into the app's print intent, with the
 * content copied where it can be printed from.
 */
public final class IntentParser
{
    private IntentParser()
    {
    }

    public static Intent parse(Intent intent, Context context) throws IOException, IntentParseException
    {
        Intent printIntent;
        try
        {
            printIntent = PrintUriUtils.normalizeIntent(intent, context.getContentResolver());
        }
        catch (ServiceException e)
        {
            throw new IntentParseException("The intent names no printable content", e);
        }
        if (printIntent == null)
        {
            throw new IntentParseException("The intent names no printable content", null);
        }
        return printIntent;
    }
}
