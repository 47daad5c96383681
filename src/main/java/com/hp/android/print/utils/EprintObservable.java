package com.hp.android.print.utils;

import com.hp.android.print.printer.manager.PrinterEvent;
import com.hp.eprint.utils.ActivityTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Observable similar to the Java Observable class. There is no notification thread.
 * Observers may be registered with arguments used to filter and transform notifications.
 */
public class EprintObservable {

	private final static String TAG = EprintObservable.class.getName();

	/**
	 * List of registered observer
	 */
	protected List<EprintObserver> observers = new ArrayList<EprintObserver>();

	/**
	 * Boolean indicating if an update has to be sent to all observers.
	 */
	boolean changed = false;

	private Map<EprintObserver, Object[]> observerArguments = new HashMap<EprintObserver, Object[]>();

    private Object lastNotified;


	/**
	 * Sends the object to the observers, unless the application is closed.
	 *
	 * @param object
	 */
    public void sendUpdate(PrinterEvent object) {
      // Updates are dropped while no activity is alive, so lastNotified is not refreshed then
      // either.
      Logger.info(TAG, "::sendUpdate:"+object);
      if (ActivityTracker.hasNoActivities()) {
          Logger.info(TAG, "Ignoring update due to application closed");
      } else {
          setChanged();
          notifyObservers(object);
      }
    }

	public void addObserver(EprintObserver observer) {
		Logger.info(TAG, "::addObserver: counter=" + countObservers() + " => " + observer);
		if (observer == null) {
			// Null observers are rejected before locking; duplicates are ignored so each observer
			// is notified once.
			throw new NullPointerException("EprintObserver == null");
		}
		synchronized (this) {
			if (!observers.contains(observer)) {
				observers.add(observer);
			}
		}
	}

	public void addObserverAndNotify(EprintObserver observer, boolean notifyObserver) {
        addObserver(observer);
        // Replays the last notified value to all observers, not only the new one.
        if (notifyObserver && lastNotified != null) {
            setChanged();
            notifyObservers(lastNotified);
        }
    }


	public void addObserverWithArguments(EprintObserver observer, Object[] arguments) {
		Logger.info(TAG, "::addObserver: counter=" + countObservers() + " => " + observer);
		// Arguments are stored before registration so the observer is filtered from its first
		// notification.
		observerArguments.put(observer, arguments);
		addObserver(observer);
	}

    public void addObserverWithArgumentsAndNotify(EprintObserver observer, Object[] arguments, boolean notifyObserver) {
        addObserverWithArguments(observer, arguments);
        if (notifyObserver && lastNotified != null) {
            setChanged();
            notifyObservers(lastNotified);
        }
    }


    public void notifyObservers(Object arg) {
      Logger.info(TAG, "::notifyObservers: counter=" + countObservers() + " => " + arg);

      // Recorded before the changed check, so it updates even when no observers are called.
      lastNotified = arg;
      Object[] arrLocal;

      synchronized (this) {
            if (!hasChanged()) {
                return;
            }
            clearChanged();

            // Observers are copied under the lock and called outside it, so an update may add or
            // remove observers safely.
            arrLocal = new EprintObserver[observers.size()];
            observers.toArray(arrLocal);
        }
        for (Object obj : arrLocal) {
            final EprintObserver observer = (EprintObserver) obj;
            final Object[] arguments = observerArguments.get(observer);
            if (arguments == null) {
                observer.update(this, arg);
            } else {
                // Observers with arguments go through shouldNotify and transformData, which
                // subclasses override to filter and reshape data.
                if (shouldNotify(arg, arguments)) {
                    observer.update(this, transformData(arg, arguments));
                }
            }
        }
    }

    /**
     * Check if the notification should be done regarding the arguments.
     * @param data
     * @param arguments
     * @return true
     */
    public boolean shouldNotify(Object data, Object[] arguments) {
        return true;
    }


    /**
     * Transform the data according to the arguments.
     * @param data
     * @param arguments
     * @return the result of a custom data transformation
     */
    protected Object transformData(Object data, Object[] arguments) {
        return data;
    }

    public synchronized void deleteObserver(EprintObserver observer) {
        Logger.info(TAG, "::deleteObserver: counter=" + countObservers() + " => " + observer);
        observerArguments.remove(observer);
        observers.remove(observer);
    }

    protected void setChanged() {
        changed = true;
    }

    public int countObservers() {
        return observers.size();
    }

    public boolean hasChanged() {
        return changed;
    }

    protected void clearChanged() {
        changed = false;
    }

    public synchronized void deleteObservers() {
        observerArguments.clear();
        observers.clear();
    }

	/**
	 * Notifies the observers with a null value.
	 */
	public void notifyObserversWithNull() {
		// Observers must accept a null object; it is also stored as lastNotified, which blocks
		// later replays.
		notifyObservers(null);
	}
}
