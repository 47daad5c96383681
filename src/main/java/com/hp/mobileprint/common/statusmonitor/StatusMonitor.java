package com.hp.mobileprint.common.statusmonitor;

import android.content.Intent;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.hp.mobileprint.common.PrintJobStatus;
import com.hp.mobileprint.common.messaging.ReplyChannel;
import com.hp.mobileprint.jni.wPrintPrinterCapabilities;

import java.util.ArrayList;
import java.util.List;

/**
 * A base class for clients of an instance of a printer status monitor.
 * The client uses {@link #addClient(ReplyChannel)} and {@link #removeClient(ReplyChannel)}
 * to coordinate client references.
 * The {@link #sendToClients(Intent)} and {@link #setStatus(PrintJobStatus)}
 * provide mechanisms for a monitor to retrieve information
 * about a peripheral's status and capabilities, and pass it on to
 * interested clients.
 */
public abstract class StatusMonitor {
    private static final String TAG = StatusMonitor.class.getSimpleName();

    /**
     * Guarded by synchronizing on this list itself; anything that iterates over it or changes it
     * must hold that lock.
     */
    public final ArrayList<ReplyChannel> clients = new ArrayList<ReplyChannel>();

    public abstract String getPrinterAddress();

    /**
     * Returns the clients whose send failed. It does not change the list, so the caller can remove
     * them after iterating without a ConcurrentModificationException.
     */
    public List<ReplyChannel> filterClients(List<ReplyChannel> clients, Intent statusIntent) {
        List<ReplyChannel> oldClients = new ArrayList<ReplyChannel>();

        for (ReplyChannel client : clients) {
            if (!sendUpdate(client, statusIntent))
                oldClients.add(client);
        }

        return oldClients;
    }

    public void sendToClients(Intent statusIntent) {
        synchronized (clients) {
            // Runs under the clients lock, so the list cannot change while updates are sent.
            List<ReplyChannel> oldClients = filterClients(clients, statusIntent);

            for (ReplyChannel client : oldClients) {
                removeClient(client);
            }

            // A second removal pass; removeClient on a client already removed leaves the list as
            // it was.
            for (ReplyChannel client : oldClients) {
                removeClient(client);
            }
        }
    }

    public abstract void addClient(ReplyChannel client);

    public abstract void setStatus(PrintJobStatus status);

    public abstract void setCapabilities(wPrintPrinterCapabilities caps);

    /**
     * Returns false for a null channel or a RemoteException, and callers treat false as a dead
     * client. The Intent travels as Message.obj with what = 0.
     */
    public boolean sendUpdate(ReplyChannel replyChannel, Intent update) {
        boolean success = false;

        if (replyChannel != null) {
            try {
                replyChannel.send(Message.obtain(null, 0, update));
                success = true;
            } catch (RemoteException ex) {
                Log.e(TAG, "Could not send client update: " + ex.getMessage());
            }

        }

        return success;
    }

    public List<ReplyChannel> getClients() {
        synchronized (clients) {
            // Returns a copy made under the lock, so callers can iterate it without holding the
            // lock.
            return new ArrayList<ReplyChannel>(clients);
        }
    }

    /**
     *
     * @param client ReplyChannel to remove from collection
     * @return true if client was removed AND the super class should stop/remove
     * false otherwise
     */
    public abstract boolean removeClient(ReplyChannel client);

    /**
     * Uses equals(), so for MessengerChannel a different wrapper around the same Messenger counts
     * as present.
     */
    public boolean hasClient(ReplyChannel client) {
        boolean hasClient = false;
        synchronized (clients) {
            hasClient = clients.contains(client);
        }
        return hasClient;
    }
}
