/*
 * Runs on a background thread as a PrinterInfoTask: it takes the printer address, user name and
 * password from the request extras, looks the printer up, asks the printer library to
 * authenticate, and builds the reply intent. The password is removed from the extras at once and
 * zeroed after the call, so it lives only in a local array. A failed lookup or authentication
 * becomes an error name in the reply, while success gets a reply with no error.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.text.TextUtils;

import com.hp.mobileprint.common.jobinfo.PrintJobInfo;
import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.jni.PrinterLib;
import com.hp.mobileprint.jni.wPrintPrinterCapabilities;
import com.hp.mobileprint.printservice.WPrintService;

import java.util.Arrays;

/**
 * Checks a user name and password with a printer that needs its users signed in, and tells the
 * client whether the printer took them.
 */
public class ValidateUserTask extends PrinterInfoTask {
    /**
     * Kept here for the authenticate call, although the same object is also handed to the
     * superclass.
     */
    private final PrinterLib printerLib;

    public ValidateUserTask(ClientRequest request, WPrintService service, PrinterLib printerLib) {
        super(request, service, printerLib, null, null);
        this.printerLib = printerLib;
    }

    protected Intent validateUser() {
        String printerAddress = null;
        String username = null;
        char[] password = null;
        if (requestExtras != null) {
            printerAddress = requestExtras.getString("printer-address");
            username = requestExtras.getString("job-username", null);
            password = requestExtras.getCharArray("job-password");
            // Once removed from the extras, the local char array is the only place this task holds
            // the password.
            requestExtras.remove("job-password");
        }

        String error = null;
        // An empty or missing address skips the lookup, so it ends as "communication-error".
        PrintJobInfo printerInfo = TextUtils.isEmpty(printerAddress) ? null
                : getPrinterInfo(printerAddress, false, false);
        // A printer whose capabilities are not wPrintPrinterCapabilities is handled like one that
        // could not be reached.
        if (printerInfo == null || !(printerInfo.getCapabilities() instanceof wPrintPrinterCapabilities)) {
            error = "communication-error";
        } else {
            int result = printerLib.authenticate(printerInfo.getConnectionParams(), username, password);
            // Only negative results are errors; mapPdfError names them, and a code it cannot name
            // falls back to "communication-error".
            if (result < 0) {
                error = mapPdfError(result);
                if (error == null) {
                    error = "communication-error";
                }
            }
        }
        // The password is zeroed on every path, including a failed lookup, before the reply is
        // built.
        if (password != null) {
            Arrays.fill(password, '\0');
        }

        Intent intent;
        if (error == null) {
            intent = new Intent("org.ralvino.intent.ACTION_RETURN_VALIDATE_USER");
        } else {
            intent = new Intent("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
            intent.putExtra("print-error", error);
        }
        if (!TextUtils.isEmpty(printerAddress)) {
            intent.putExtra("printer-address", printerAddress);
        }
        // The action of the original request is echoed in the reply.
        if (requestIntent != null) {
            intent.putExtra("request-action", requestIntent.getAction());
        }
        return intent;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return validateUser();
    }
}
