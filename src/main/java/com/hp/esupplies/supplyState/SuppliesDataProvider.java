package com.hp.esupplies.supplyState;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.net.InetAddress;

/**
 * Abstract superclass of all supply status database providers.
 * Descendants should override loadSuppliesData() method and call notyfyLoadingCompleted() method on supply state load completion. 
 * 
 */
public abstract class SuppliesDataProvider
{
  
    /**
     * Held weakly so a provider running in the background does not keep its consumer alive; if the
     * consumer is collected, the result is dropped.
     */
    private   WeakReference<ISuppliesDataConsumer>	fDataConsumer 	= null;
    private   Thread								fWorkerThread 	= null;
    
    private final Handler							fHandler		= new Handler(Looper.getMainLooper());
    private final InetAddress[]						fAddresses;
    
    /*
     * Interface for supply status database loading result notification delivery.
     * Should be implemented by the consumer of supply status loading results.  
     */
    public interface ISuppliesDataConsumer
    {
        public void dataProviderDidFinishLoadSuppliesState(SuppliesDataProvider aProvider, SuppliesState aState, Exception anError);
    }

    
    /**
     * Creates new database loading request responder.
     * 
     * @param anAddresses - InetAddresses array for printer IP addresses.
     */
    public SuppliesDataProvider(InetAddress[] anAddresses)
    {
    	fAddresses	= anAddresses;
    }
    
    
    public final ISuppliesDataConsumer getDataConsumer()
    {
        return (fDataConsumer != null)?(fDataConsumer.get()):(null);
    }
    
    public final void setDataConsumer(ISuppliesDataConsumer aConsumer)
    {
        fDataConsumer = (aConsumer != null)?(new WeakReference<ISuppliesDataConsumer>(aConsumer)):(null);
    }
    
    
    
    /**
     * Starts supply status loading.  If database was loaded successfully dataProviderDidFinishLoadSuppliesState(this, SuppliesState, null) method of 
     *  registered consumer will be called, otherwise dataProviderDidFinishLoadSuppliesState(this, null, Exception) will be called.
     * 
     * If data loading already in process does nothing.
     */
    public void startLoadingSuppliesData()
    {
        // fWorkerThread is never reset, so each provider instance loads at most once; later calls
        // do nothing even after completion.
        if(fWorkerThread == null)
        {
            fWorkerThread = new Thread(new Runnable(){

                @Override
                public void run()
                {
                    try
                    {
                        loadSuppliesData();
                    }
                    catch(Exception ex)
                    {
                        // Any exception escaping loadSuppliesData is reported as a failed load, so
                        // the consumer always hears back.
                        notyfyLoadingCompleted(null, ex);
                    }
                    catch(Throwable thr)
                    {
                        // Errors that are not Exceptions are reported with both state and error
                        // null; consumers must treat a null state as failure.
                        notyfyLoadingCompleted(null, null);
                    }
                }
            });
            fWorkerThread.start();
        }
    }   

    
    protected InetAddress[]	getAddresses()
    {
    	return fAddresses;
    }
    
    protected final void notyfyLoadingCompleted(final SuppliesState aState, final Exception anError)
    {

        // Results are delivered on the main looper, so the consumer callback always runs on the UI
        // thread.
        fHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Waits for the worker to end before notifying, so the consumer never sees the
                    // provider while its thread is still running.
                    fWorkerThread.join();
                }
                catch(InterruptedException ex){/*empty*/}
                
                // Read at delivery time, so a consumer cleared or collected after loading started
                // receives nothing.
                ISuppliesDataConsumer theConsumer = getDataConsumer();
                if(theConsumer != null)
                	theConsumer.dataProviderDidFinishLoadSuppliesState(SuppliesDataProvider.this, aState, anError);
            }
        });
    }
    
    /**
     * Runs on the worker thread; implementations must end by calling notyfyLoadingCompleted, or
     * the consumer is never told.
     */
    protected abstract void loadSuppliesData();
    
}
