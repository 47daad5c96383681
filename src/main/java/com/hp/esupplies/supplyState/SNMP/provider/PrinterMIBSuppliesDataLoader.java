/*
 * Reads supply rows from a printer's standard supplies table by walking four columns together with
 * get-next requests. Each response's OIDs become the next request's starting points, so the walk
 * moves one row at a time. It stops when a response is null, reports an error or is empty, or when
 * a returned OID leaves the four columns. Each row goes through makeLevelInfo, which drops rows
 * without a description or of an unsupported type, fixes bad level and capacity values and picks a
 * colour from the description text. Rows gathered before the walk stops are returned in a
 * SuppliesState, or null when there are none.
 */
package com.hp.esupplies.supplyState.SNMP.provider;

import com.hp.esupplies.supplyState.SNMP.ISNMPRequestProcessor;
import com.hp.esupplies.supplyState.SNMP.SNMPMessage;
import com.hp.esupplies.supplyState.SNMP.SNMPVariable;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SupplyHelpers;
import com.hp.esupplies.supplyState.SupplyLevelInfo;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

class PrinterMIBSuppliesDataLoader
{

   /**
    * The four column prefixes double as the walk's first request OIDs and as the test for whether
    * a returned OID still belongs to the column.
    */
   private static final String kSUPPLY_CAPACITY_OID_PREFIX = "1.3.6.1.2.1.43.11.1.1.8";
   private static final String kSUPPLY_DESCRIPTION_OID_PREFIX = "1.3.6.1.2.1.43.11.1.1.6";
   private static final String kSUPPLY_LEVEL_OID_PREFIX = "1.3.6.1.2.1.43.11.1.1.9";
   private static final String kSUPPLY_TYPE_OID_PREFIX = "1.3.6.1.2.1.43.11.1.1.5";

   /**
    * Indexed by the reported type value minus one, so value 3 maps to "toner" and value 5 to
    * "ink".
    */
   private static final String[] kKNOWN_SUPPLY_TYPES = {
      "other",
      "unknown",
      "toner",
      "wasteToner",
      "ink",
      "inkCartridge",
      "inkRibbon",
      "wasteInk",
      "opc",
      "developer",
      "fuserOil",
      "solidWax",
      "ribbonWax",
      "wasteWax"
   };

   /**
    * Only rows whose type name is in this set become supplies; "tonerCartridge" is absent from the
    * array above and is reached only through the special case in getTypeName.
    */
   private static final HashSet<String>                kSUPPORTED_SUPPLY_TYPES = new HashSet<String>();
   static
   {
      kSUPPORTED_SUPPLY_TYPES.add( "toner" );
      kSUPPORTED_SUPPLY_TYPES.add( "ink" );
      kSUPPORTED_SUPPLY_TYPES.add( "inkCartridge" );
      kSUPPORTED_SUPPLY_TYPES.add( "tonerCartridge" );
   }

   /**
    * The first entry whose name part appears in the description wins, so longer names precede the
    * shorter names they contain, e.g. "light cyan" before "cyan" and "photo black" before "black";
    * multi-colour entries join several hex codes.
    */
   private static final PrinterMIBColorMapEntry[] kCOLORS_MAP = {
      new PrinterMIBColorMapEntry( "#affefe", "light cyan" ),
      new PrinterMIBColorMapEntry( "#febafe", "light magenta" ),
      new PrinterMIBColorMapEntry( "#00c0c0", "cyan" ),
      new PrinterMIBColorMapEntry( "#b3007f", "magenta" ),
      new PrinterMIBColorMapEntry( "#c0c000", "yellow" ),
      new PrinterMIBColorMapEntry( "#00c0c0#b3007f#c0c000", "tri-color" ),
      new PrinterMIBColorMapEntry( "#212121", "photo black" ),
      new PrinterMIBColorMapEntry( "#212121", "light black" ),
      new PrinterMIBColorMapEntry( "#0c0c0c", "matte black" ),
      new PrinterMIBColorMapEntry( "#000000", "black" ),
      new PrinterMIBColorMapEntry( "#bd0a0a", "metallic red" ),
      new PrinterMIBColorMapEntry( "#ff0000", "red" ),
      new PrinterMIBColorMapEntry( "#00ff00", "green" ),
      new PrinterMIBColorMapEntry( "#0000ff", "blue" ),
      new PrinterMIBColorMapEntry( "#ff7f00", "orange" ),
      new PrinterMIBColorMapEntry( "#cbcbcb", "light gray" ),
      new PrinterMIBColorMapEntry( "#555555", "dark gray" ),
      new PrinterMIBColorMapEntry( "#7f7f7f", "gray" ),
      new PrinterMIBColorMapEntry( "#dbdbdb", "gloss enhancer" ),
      new PrinterMIBColorMapEntry( "#9500fc", "violet" ),
      new PrinterMIBColorMapEntry( "#fad400", "gold" ),
      new PrinterMIBColorMapEntry( "#e3e3e3", "silver" ),
      new PrinterMIBColorMapEntry( "#faab00", "bronze" ),
      new PrinterMIBColorMapEntry( "#000000#00c0c0#b3007f", "black-cyan-magenta" ),
   };

   /**
    * Uses the processor without closing it, leaving that to the caller.
    */
   static SuppliesState loadSuppliesState( ISNMPRequestProcessor aRequestProcessor )
   {
      Logger.trace( "SNMPSuppliesData - Requesting PrinterMib ptrMarkerSuppliesTable" );
      LinkedList<SupplyLevelInfo> theSupplyLevels = null;
      try
      {
         // These cursors start at the bare column prefixes and are moved to each returned OID so
         // the next get-next asks for the following row.
         String theDescriptionOID = kSUPPLY_DESCRIPTION_OID_PREFIX;
         String theCapacityOID    = kSUPPLY_CAPACITY_OID_PREFIX;
         String theLevelOID       = kSUPPLY_LEVEL_OID_PREFIX;
         String theTypeOID        = kSUPPLY_TYPE_OID_PREFIX;

         SNMPMessage theResponse;
         // A null response ends the walk normally, while an error status or an empty variable list
         // breaks out of it.
         while( (theResponse = aRequestProcessor.sendGetNextRequest( theDescriptionOID, theCapacityOID, theLevelOID, theTypeOID )) != null )
         {
            if( theResponse.getErrorStatus() != 0 )
            {
               break;
            }

            Collection<? extends SNMPVariable> theVariables = theResponse.getVariables();
            if( theVariables == null || theVariables.size() == 0 )
            {
               break;
            }

            String theDescription = null;
            Number theCapacity    = null;
            Number theLevel       = null;
            Number theType        = null;

            for( SNMPVariable theVariable : theVariables )
            {
               String theOID = theVariable.getOID();
               // A null OID or one outside the four columns means the walk has left the table; the
               // exception ends the loop and is caught below, so reaching the table's end is
               // handled like any other error.
               if( theOID == null )
               {
                  throw new Exception( "ptrMarkerSuppliesTable finished with null OID" );
               }
               else if( theOID.startsWith( kSUPPLY_DESCRIPTION_OID_PREFIX ))
               {
                  // Saving the returned OID as the cursor is what advances the walk; without it
                  // the same first row would be requested forever.
                  theDescriptionOID = theOID;
                  theDescription    = theVariable.getStringValue();
               }
               else if( theOID.startsWith( kSUPPLY_CAPACITY_OID_PREFIX ))
               {
                  theCapacityOID = theOID;
                  theCapacity = theVariable.getNumberValue();
               }
               else if( theOID.startsWith( kSUPPLY_LEVEL_OID_PREFIX ))
               {
                  theLevelOID = theOID;
                  theLevel = theVariable.getNumberValue();
               }
               else if( theOID.startsWith( kSUPPLY_TYPE_OID_PREFIX ))
               {
                  theTypeOID = theOID;
                  theType = theVariable.getNumberValue();
               }
               else
               {
                  throw new Exception( "ptrMarkerSuppliesTable finished, OID: " + theOID );
               }
            }
            Logger.trace( "SNMPSuppliesData - got table record: " + theDescription + " type: " + theType );
            // Unsupported or undescribed rows return null and are skipped without stopping the
            // walk.
            SupplyLevelInfo theLevelInfo = makeLevelInfo( theType, theDescription, theCapacity, theLevel );
            if( theLevelInfo != null )
            {
               if( theSupplyLevels == null ) theSupplyLevels = new LinkedList<SupplyLevelInfo>();
               theSupplyLevels.add( theLevelInfo );
            }
         }
      }
      catch( Exception ex )
      {
         Logger.trace( "SNMPSuppliesData - error requesting table", ex );
      }

      // Rows read before a break or exception are still reported; null means no row qualified.
      return theSupplyLevels != null
         ? new SuppliesState( null, theSupplyLevels, SNMPSuppliesDataProvider.kPROTOCOL )
         : null;
   }

   /**
    * Returns null when the description is null or empty or the type is not supported; otherwise
    * level and capacity are normalised before the entry is built.
    */
   private static SupplyLevelInfo makeLevelInfo( Number aType, String aDescription, Number aCapacity, Number aLevel )
   {
      SupplyLevelInfo theLevelInfo = null;

      if( aDescription != null && aDescription.length() != 0 )
      {
         String theDescription = SupplyHelpers.getAdjustedDescription( aDescription );

         String theTypeName = getTypeName( aType );
         if( theTypeName != null )
         {
            // A missing value becomes -1 so the range checks below treat it like any other invalid
            // number.
            int theLevelPCT = aLevel != null ? aLevel.intValue() : -1;
            int theCapacity = aCapacity != null ? aCapacity.intValue() : -1;

            // A missing or negative level is clamped to 0.
            if( theLevelPCT < 0 )
            {
               theLevelPCT = 0;
            }

            // Any capacity below the level, including a missing one, is replaced by 100; e.g.
            // level -3 and capacity -2 become level 0 and capacity 100, while capacity 0 with
            // level 0 stays 0.
            if( theCapacity < theLevelPCT )
            {
               theCapacity = 100;
            }

            // The colour is looked up from the adjusted description, not the raw one, and may be
            // null when no map entry matches.
            String theColorName = getColorName( theDescription );

            Logger.trace( "SNMPSuppliesData - Loaded supply: " + aDescription +
                          " color: " + theColorName + " level: " + theLevelPCT +
                          "capacity: " + theCapacity );

            theLevelInfo =
               new SupplyLevelInfo(
                  theDescription,
                  theColorName,
                  theTypeName, 0,
                  theCapacity,
                  theLevelPCT
               );
         }
      }

      return theLevelInfo;
   }

   private static String getTypeName( Number aType )
   {
      String theTypeName;
      // A null type gives index -1, which falls into the unsupported branch.
      int theTypeIndex = aType != null ? aType.intValue() - 1 : -1;

      // Index 20 means a reported type value of 21, which is mapped straight to "tonerCartridge"
      // because the array ends at 14 entries.
      if( theTypeIndex == 20 )
      {
         theTypeName = "tonerCartridge";
      }
      else if( theTypeIndex >= 0 && theTypeIndex < kKNOWN_SUPPLY_TYPES.length )
      {
         theTypeName = kKNOWN_SUPPLY_TYPES[theTypeIndex];
         // Known but unsupported types such as "wasteToner" (value 4) give null, so the row is
         // dropped.
         if( !kSUPPORTED_SUPPLY_TYPES.contains(theTypeName) )
         {
            theTypeName = null;
         }
      }
      else
      {
         theTypeName = null;
      }
      return theTypeName;
   }

   /**
    * Lowercases with Locale.US so matching against the lowercase name parts does not depend on the
    * device's default locale.
    */
   private static String getColorName( String aSupplyDescription )
   {
      String theColorName = null;
      String theDescription = aSupplyDescription.toLowerCase( Locale.US );
      for( PrinterMIBColorMapEntry theEntry : kCOLORS_MAP )
      {
         // This is a substring test, which is why the map order decides between overlapping names.
         if( theDescription.contains( theEntry.namePart ))
         {
            theColorName = theEntry.color;
            break;
         }
      }
      return theColorName;
   }

   private static class PrinterMIBColorMapEntry
   {
      final String color;
      final String namePart;

      PrinterMIBColorMapEntry( String aColor, String aName )
      {
         color = aColor;
         namePart = aName;
      }
   }

}
