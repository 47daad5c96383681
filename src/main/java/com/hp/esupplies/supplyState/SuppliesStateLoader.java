package com.hp.esupplies.supplyState;

import com.hp.esupplies.supplyState.IPP.provider.IPPSuppliesDataProvider;
import com.hp.esupplies.supplyState.SNMP.provider.SNMPSuppliesDataProvider;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

/** 
 * SuppliesStateLoader  -  Printer supply state data loader
 *
 *  Performs loading of the printer supplies information.
 *  
 */
public class SuppliesStateLoader
{
	/*
	 * Interface for supply status database loading result notification delivery to the consumers.
	 * Should be implemented by all supply status database load requests consumers. 
	 */
	public interface ILoadingEventListener
	{
	    public void suppliesStateLoaderDidFinishLoadingState(SuppliesState aState);
	    public void suppliesStateLoaderDidFailLoadingState();
	}
	
    private List<SuppliesDataProvider> fDataProviders = null;
    private ILoadingEventListener fListener = null;
 
    public void setEventListener(ILoadingEventListener aListener)
    {
        fListener = aListener;
    }
    
    /**
     * Reports to the listener, if one is set; a failure carries no state or error.
     */
    protected void loadingDidFinish(boolean aSuccessed, SuppliesState aState)
    {
        if (aSuccessed)
        {
            if (fListener != null)
            {
                fListener.suppliesStateLoaderDidFinishLoadingState(aState);
            }
        }
        else
        {
            if (fListener != null)
            {
                fListener.suppliesStateLoaderDidFailLoadingState();
            }
        }
    }
    
    /**
     * Starts loading of the printer supply status information.
     *  
     * @param aHostName			- Printer host name.
     * @param aPrinterName		- Target print queue name.
     * @param anAddresses		- IP address.
     * @param aPreferredProto	- Preferred connection protocol "IPP" or "SNMP". If null passed - "IPP" will be used 
     */
    public void startLoadSupplyInfo(String aHostName, String aPrinterName, InetAddress[] anAddresses, String aPreferredProto)
    {
    	if (aPreferredProto == null) aPreferredProto = "IPP"; 
    	
    	fDataProviders = new LinkedList<SuppliesDataProvider> ();
    	
    	try
    	{
    		// A provider that throws UnsupportedOperationException is skipped, so the list may
    		// hold zero, one or two providers.
    		SuppliesDataProvider theSNMPDataProvider = new SNMPSuppliesDataProvider(anAddresses); 
   			fDataProviders.add(theSNMPDataProvider);
   		}
    	catch(UnsupportedOperationException ex){/*empty*/}
    	
    	try
    	{
            SuppliesDataProvider theIPPDataProvider = new IPPSuppliesDataProvider(aHostName, aPrinterName, anAddresses);
   			// The preferred protocol goes to the front because only the head of the list is
   			// started; the other is kept as fallback.
   			if ("IPP".equals(aPreferredProto))
   			{
   				fDataProviders.add(0, theIPPDataProvider);
   			}
   			else
   			{
   				fDataProviders.add(theIPPDataProvider);
   			}
    	}
    	catch(UnsupportedOperationException ex){/*empty*/}

    	if (fDataProviders.isEmpty())
    	{
    	    // With no providers the failure is reported at once, on the caller's thread.
    	    loadingDidFinish(false, null);
    	}
    	else
    	{
        	SuppliesDataProvider theCurrentDataProvider = fDataProviders.iterator().next();
        	theCurrentDataProvider.setDataConsumer(fDataProviderListener);
        	theCurrentDataProvider.startLoadingSuppliesData();
    	}
    }

    
    private final SuppliesDataProvider.ISuppliesDataConsumer	fDataProviderListener = new SuppliesDataProvider.ISuppliesDataConsumer(){

        @Override
        public void dataProviderDidFinishLoadSuppliesState(SuppliesDataProvider aProvider, SuppliesState aState, Exception anError)
        {
        	if (aProvider != null)
        	{
        		// Detaching the finished provider stops a stale provider from calling back into
        		// this loader.
        		aProvider.setDataConsumer(null);
        	}
            if (!fDataProviders.isEmpty())
            {
            	// The head is always the provider that just finished, as only the head is ever
            	// started.
            	fDataProviders.remove(0);
            }
            
        	if (aState != null && anError == null)
        	{
        		loadingDidFinish(true, aState);
        	}
        	else if (!fDataProviders.isEmpty())
            {
        		SuppliesDataProvider theCurrentDataProvider = fDataProviders.iterator().next();
        		theCurrentDataProvider.setDataConsumer(this);
        		theCurrentDataProvider.startLoadingSuppliesData();
            }
            else
            {
            	// Every provider failed; aState here may be non-null if it arrived together with
            	// an error.
            	loadingDidFinish(false, aState);
            }
        }
    };
}
