/*
 * Supplies data provider that reads supply levels over SNMP from the first of its addresses that
 * answers. For each address it opens a request processor, tries the slot-based loader and falls
 * back to the supplies-table loader when that finds nothing. It then closes the processor and
 * reports the first non-null state through notyfyLoadingCompleted.
 */
package com.hp.esupplies.supplyState.SNMP.provider;

import com.hp.esupplies.supplyState.SNMP.ISNMPRequestProcessor;
import com.hp.esupplies.supplyState.SNMP.SNMPRequestProcessor;
import com.hp.esupplies.supplyState.SuppliesDataProvider;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.net.InetAddress;

public class SNMPSuppliesDataProvider extends SuppliesDataProvider
{
   public static final String kPROTOCOL = "SNMP";

   public SNMPSuppliesDataProvider( InetAddress[] anAddresses ) throws UnsupportedOperationException
   {
      super( anAddresses );
   }

   @Override
   protected void loadSuppliesData()
   {
      SuppliesState theState = null;
      Exception theInterfaceError = null;
      // Addresses are tried in order, and the loop stops at the first one that yields a state.
      for( InetAddress theAddress : getAddresses() )
      {
         ISNMPRequestProcessor theProcessor = null;
         // Reset on each pass, so the reported error belongs only to the last address tried.
         theInterfaceError = null;
         try
         {
            Logger.trace( "SNMPSuppliesData - querying address: " + theAddress );
            theProcessor = makeRequestProcessor( theAddress );

            theState = PMLSuppliesDataLoader.loadSuppliesState( theProcessor );

            if( theState == null )
            {
               theState = PrinterMIBSuppliesDataLoader.loadSuppliesState( theProcessor );
            }
         }
         catch( Exception ex )
         {
            theInterfaceError = ex;
         }
         finally
         {
            // Closed in finally so each address's processor is released whether loading succeeded,
            // returned null or threw.
            if( theProcessor != null )
            {
               theProcessor.close();
            }
         }
         if( theState != null ) break;
      }

      // Reached in every case; the state is null when no address produced supplies.
      notyfyLoadingCompleted( theState, theInterfaceError );
   }

   /**
    * Protected and overridable, so a subclass can supply a different processor.
    */
   protected ISNMPRequestProcessor makeRequestProcessor( InetAddress anAddress )
   {
      return new SNMPRequestProcessor( anAddress );
   }
}
