/*
 * Reads ink levels from a printer over SNMP by probing a fixed run of supply slots, each answering
 * with a colour bit mask and a level. For each slot index one get request asks for both values; a
 * present, error-free answer with both values is turned by makeLevelInfo into a SupplyLevelInfo
 * named after the colours whose bits are set. The first missing, failed or incomplete answer ends
 * the probe. Whatever was gathered before that point, even after an exception, is wrapped in a
 * SuppliesState, and null is returned when nothing was gathered.
 */
package com.hp.esupplies.supplyState.SNMP.provider;

import com.hp.esupplies.supplyState.SNMP.ISNMPRequestProcessor;
import com.hp.esupplies.supplyState.SNMP.SNMPMessage;
import com.hp.esupplies.supplyState.SNMP.SNMPVariable;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SupplyLevelInfo;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;

class PMLSuppliesDataLoader
{
   /**
    * The %d in each format takes the slot index; the colours OID answers with raw bytes read as a
    * bit mask, and the level OID answers with a number.
    */
   private static       final String                    KSUPPLY_COLORS_OID_FORMAT = "1.3.6.1.4.1.11.2.3.9.4.2.1.4.1.5.4.%d.26.0";
   private static       final String                    kSUPPLY_LEVEL_OID_FORMAT  = "1.3.6.1.4.1.11.2.3.9.4.2.1.4.1.5.4.%d.1.0";
   /**
    * Slots are probed from 1 up to and including this index, so at most 12 requests are sent.
    */
   private static       final int                       kLAST_SUPPLY_INDEX        = 12;
   /**
    * The position is the bit number tested in the colour mask; entries are kept in position order,
    * so joined names and hex codes come out in bit order.
    */
   private static final PMLColorMapEntry[] kCOLORS_MAP = {
      new PMLColorMapEntry( "#00c0c0", "Cyan",          0  ),
      new PMLColorMapEntry( "#b3007f", "Magenta",       1  ),
      new PMLColorMapEntry( "#c0c000", "Yellow",        2  ),
      new PMLColorMapEntry( "#000000", "Black",         3  ),
      new PMLColorMapEntry( "#ff0000", "Red",           4  ),
      new PMLColorMapEntry( "#00ff00", "Green",         5  ),
      new PMLColorMapEntry( "#0000ff", "Blue",          6  ),
      new PMLColorMapEntry( "#affefe", "Light Cyan",    7  ),
      new PMLColorMapEntry( "#febafe", "Light Magenta", 8  ),
      new PMLColorMapEntry( "#fdad02", "Orange",        9  ),
      new PMLColorMapEntry( "#7f7f7f", "Gray",          10 ),
      new PMLColorMapEntry( "#cbcbcb", "Light Gray",    11 ),
      new PMLColorMapEntry( "#212121", "Photo Black",   12 ),
      new PMLColorMapEntry( "#0c0c0c", "Matte Black",   13 ),
      new PMLColorMapEntry( "#555555", "Dark Gray",     14 ),
      new PMLColorMapEntry( "#dbdbdb", "Gloss Enhancer",15 ),
      new PMLColorMapEntry( "#9500fc", "Violet",        16 ),
      new PMLColorMapEntry( "#fad400", "Gold",          17 ),
      new PMLColorMapEntry( "#e3e3e3", "Silver",        18 ),
      new PMLColorMapEntry( "#faab00", "Bronze",        19 ),
      new PMLColorMapEntry( "#bd0a0a", "Metallic Red",  20 )
   };

   /**
    * Runs its own probe loop with the given processor and does not close it; the caller owns it.
    */
   static SuppliesState loadSuppliesState( ISNMPRequestProcessor aRequestProcessor  )
   {
      SuppliesState theState = null;
      Logger.trace( "SNMPSuppliesData - Requesting PML agent-supply" );
      LinkedList<SupplyLevelInfo> theLevels = null;

      String      theColorsOID;
      String      theLevelOID;
      SNMPMessage theResponse;
      try{
         for( int theSupplyIndex = 1; theSupplyIndex <= kLAST_SUPPLY_INDEX; theSupplyIndex++ )
         {
            theColorsOID = String.format( Locale.US, KSUPPLY_COLORS_OID_FORMAT, theSupplyIndex );
            theLevelOID  = String.format( Locale.US, kSUPPLY_LEVEL_OID_FORMAT,  theSupplyIndex );
            // Both OIDs go in one request, so a slot costs a single round trip.
            theResponse  = aRequestProcessor.sendGetRequest( theColorsOID, theLevelOID );

            // Every break here ends the whole probe rather than skipping the slot, on the
            // assumption that no later slot will answer; slots read so far are still reported.
            if( theResponse == null ) break;
            if( theResponse.getErrorStatus() != 0 ) break;

            Collection<? extends SNMPVariable> theVariables = theResponse.getVariables();
            if( theVariables == null ) break;

            if( theVariables.size() < 2 ) break;

            byte[] theColors = null;
            Number theLevel  = null;
            // Variables are matched by exact OID because the response order is not relied on; any
            // extra variables are ignored.
            for( SNMPVariable theVariable : theVariables )
            {
               String theOID = theVariable.getOID();
               if( theColorsOID.equals( theOID ))
               {
                  theColors = theVariable.getDataValue();
               }
               else if( theLevelOID.equals( theOID ))
               {
                  theLevel  = theVariable.getNumberValue();
               }
            }

            if( theLevel == null ) break;
            if( theColors == null ) break;

            SupplyLevelInfo theLevelInfo = makeLevelInfo( theColors, theLevel );
            // A null result (mask shorter than 4 bytes or no known bit set) skips only this slot,
            // and the loop goes on to the next index.
            if( theLevelInfo != null )
            {
               // The list is created lazily, so it stays null when no slot produced a supply, and
               // that null becomes the null return.
               if( theLevels == null ) theLevels = new LinkedList<SupplyLevelInfo>();
               theLevels.add( theLevelInfo );
            }

         }
      }
      catch( Exception ex )
      {
         // An exception ends the probe but does not discard the levels already collected.
         Logger.trace( "SNMPSuppliesData - Error requesting PML Value: " + ex );
      }

      if( theLevels != null )
      {
         Logger.trace( "SNMPSuppliesData - Reporting PML supplies state" );
         theState = new SuppliesState( null, theLevels, SNMPSuppliesDataProvider.kPROTOCOL );
      }

      return theState;
   }

   /**
    * Returns null when the mask is too short or selects no known colour, otherwise an ink entry
    * with range 0 to 100.
    */
   private static SupplyLevelInfo makeLevelInfo( byte[] aColors, Number aLevel )
   {
      SupplyLevelInfo theLevelInfo = null;

      // Only the first 4 bytes are used; a shorter mask cannot be read and yields null.
      if( aColors.length >= 4 )
      {
         // The bytes are read big-endian, e.g. 00 00 00 05 gives 5, whose bits 0 and 2 select Cyan
         // and Yellow.
         int theColorValue = ((aColors[0] & 0xFF) << 24) & 0xFF000000
                           | ((aColors[1] & 0xFF) << 16) & 0x00FF0000
                           | ((aColors[2] & 0xFF) <<  8) & 0x0000FF00
                           | ((aColors[3] & 0xFF) <<  0) & 0x000000FF;

         // each set bit of the color mask selects the map entry at that position
         StringBuilder theColorName = new StringBuilder();
         StringBuilder theSupplyName = new StringBuilder();
         for( int i = 0; i < kCOLORS_MAP.length; i++ )
         {
            PMLColorMapEntry theEntry = kCOLORS_MAP[i];
            if( (theColorValue & (1 << theEntry.position)) != 0 )
            {
               // Names are separated by hyphens while hex codes are joined directly, so mask 5
               // gives "Cyan-Yellow" and "#00c0c0#c0c000".
               if( theSupplyName.length() > 0 )
               {
                  theSupplyName.append( '-' );
               }
               theSupplyName.append( theEntry.name );
               theColorName.append( theEntry.color );
            }
         }

         Logger.trace( "SNMPSuppliesData - Loaded supply: " + theSupplyName.toString() +
                       " color: " + theColorName.toString() + " level: " + aLevel.toString() );

         // A mask with no bit among positions 0 to 20 leaves the name empty and no entry is made.
         if( theSupplyName.length() > 0 )
         {
            // The level is taken as a percentage, so capacity is fixed at 100 and the type at
            // "ink".
            theLevelInfo =
               new SupplyLevelInfo(
                  theSupplyName.toString(),
                  theColorName.toString(),
                  "ink",
                  0, 100,
                  aLevel.intValue()
               );
         }
      }

      return theLevelInfo;
   }

   private static class PMLColorMapEntry
   {
      final String color;
      final String name;
      final int position;

      PMLColorMapEntry( String aColor, String aName, int aPosition )
      {
         this.color    = aColor;
         this.name     = aName;
         this.position = aPosition;
      }
   }
}
