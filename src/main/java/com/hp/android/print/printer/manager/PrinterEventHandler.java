/*
 * Moves printers reported from any thread onto the main looper, where each one is passed to
 * DiscoveryManager.addPrinter. That keeps merging, observer updates and listener calls on the main
 * thread. Two message codes separate a single printer from an iterable of printers. The singleton
 * is built when the class loads, which calls DiscoveryManager.getInstance and so may create the
 * manager and start discovery.
 */
package com.hp.android.print.printer.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.hp.android.print.printer.PrinterInfo;

public class PrinterEventHandler
{

    private static final int MSG_ADD_PRINTER = 1;
    private static final int MSG_ADD_PRINTER_LIST = 2;

    private final Handler handler;

    private static final PrinterEventHandler INSTANCE = new PrinterEventHandler();

    private PrinterEventHandler()
    {
        final DiscoveryManager manager = DiscoveryManager.getInstance();
        handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(final Message msg)
            {
                switch (msg.what)
                {
                    case MSG_ADD_PRINTER:
                        manager.addPrinter((PrinterInfo) msg.obj);
                        break;
                    case MSG_ADD_PRINTER_LIST:
                        for (PrinterInfo printer : (Iterable<PrinterInfo>)msg.obj)
                        {
                            manager.addPrinter(printer);
                        }
                        break;
                }
            }
        };
    }

    public static PrinterEventHandler getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns at once; the printer is merged later, in order with other queued messages.
     */
    public void addPrinter(@NonNull final PrinterInfo printer)
    {
        Message message = handler.obtainMessage(MSG_ADD_PRINTER,0,0,printer);
        handler.sendMessage(message);
    }

    /**
     * The iterable is read when the message is handled, not when it is sent, so changes made to it
     * in between change what is added.
     */
    public void addPrinters(@NonNull Iterable<? extends PrinterInfo> printers)
    {
        Message message = handler.obtainMessage(MSG_ADD_PRINTER_LIST, 0,0, printers);
        handler.sendMessage(message);
    }
}
