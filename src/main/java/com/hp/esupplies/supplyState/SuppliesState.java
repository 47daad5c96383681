/*
 * Holds one snapshot of printer supply levels: an optional message, the levels sorted into a fixed
 * color order, an optional protocol string and the time it was made. Instances are built either
 * from a collection of levels, which is copied and sorted, or from the JSON text that
 * getJSONRepresentation writes. Sorting ranks each supply by the most specific color phrase from
 * sColorsOrder found in its lowercased name.
 */
package com.hp.esupplies.supplyState;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuppliesState implements Serializable
{
	private static final long	serialVersionUID	= -6679725175983614877L;

	/**
	 * Position in this array is the sort rank, lower first; hyphen and space spellings are both
	 * listed so either form of a name matches.
	 */
	private static final String[] sColorsOrder = 
	{
		"cyan-magenta-yellow",
		"tri-color",
		"tri color",
		"photo-black",
		"photo black",
		"matte-black",
		"matte black",
		"photo",
		"magenta",
		"cyan",
		"yellow",
		"black",
		"light-gray",
		"light gray",
		"dark-gray",
		"dark gray",
		"black-cyan-magenta",
		"cyan-magenta-black",
		"cyan-magenta-blue",// 18
		
		"photo-blue",
		"photo blue",
		"blue photo",
		"blue-photo",		// 22
		
		"black-gray-light gray", // 23
		"gray-photo",
		"gray photo",
		"photo-gray",
		"photo gray",
		
		"red",				// 28
		"green",
		"blue", 
		"orange", 
		"gray",
		
		"violet",			// 33
		"gold", 
		"silver", 
		"bronze",
		"light-cyan",
		
		"light cyan",		// 38
		"light-magenta",
		"light magenta",
		"gloss-enhancer",
		"gloss enhancer",
		
		"metallic-red",		// 43
		"metallic red"
	};
	
	private static final int[] sColorsCount;
	
	static
	{
		sColorsCount = new int[sColorsOrder.length];
    	for (int i = 0; i < sColorsOrder.length; i++)
    	{
    		// Counts the words in each phrase, splitting on space or hyphen; for example
    		// "black-gray-light gray" gives 4 and "photo" gives 1.
    		sColorsCount[i] = sColorsOrder[i].split("[\\ -]").length;
    	}
	}

    private static final Comparator<? super SupplyLevelInfo> sColorsComparator = new Comparator<SupplyLevelInfo>() {
		@Override
		public int compare(SupplyLevelInfo aLevel1, SupplyLevelInfo aLevel2) {
			int theLevel1Order = getSupplyOrder(aLevel1);
			int theLevel2Order = getSupplyOrder(aLevel2);
			
			// Ranks lie between 0 and the array length plus 100, so the subtraction cannot
			// overflow.
			return theLevel1Order - theLevel2Order; 
		}
	};
    
    private final String							fProtocol;
    private final Date 								fCreationDate;
    private final String 		 					fMessage;
    private final List<SupplyLevelInfo>				fLevelsInfo;

    
    public SuppliesState(String aMessage, Collection<? extends SupplyLevelInfo> aLevelsInfo)
    {
    	this(aMessage, aLevelsInfo, null);
    }
    
    public SuppliesState(String aMessage, Collection<? extends SupplyLevelInfo> aLevelsInfo, String aProtocol)
    {
    	fMessage	= aMessage;
    	fProtocol	= aProtocol;
    	// A null or empty input leaves fLevelsInfo null, so getLevelsInfo returns null, not an
    	// empty collection. Otherwise the levels are copied before sorting, and Collections.sort
    	// is stable, so supplies of equal rank keep their input order.
    	if (aLevelsInfo != null && !aLevelsInfo.isEmpty())
    	{
    		fLevelsInfo = new LinkedList<SupplyLevelInfo>();
    		fLevelsInfo.addAll(aLevelsInfo);
    		Collections.sort(fLevelsInfo, sColorsComparator);
    	}
    	else
    	{
    		fLevelsInfo = null;
    	}
    	
        fCreationDate = new Date();
    }
    
    public SuppliesState(String aJSONRepresentation) throws JSONException
    {
       if (aJSONRepresentation == null)
       {
           throw new JSONException("");
       }
       // The protocol is not part of the JSON form, so a state read back has a null protocol.
       fProtocol = null;
       JSONObject theObject = new JSONObject(aJSONRepresentation);
       
       // The date is required; the US short date-time style keeps only hours and minutes, so
       // seconds are lost on a round trip.
       String theDate = theObject.getString("Date");
       DateFormat theDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
       try
       {
           fCreationDate = theDateFormat.parse(theDate);
       }
       catch (ParseException theException)
       {
           throw new JSONException(theException.getMessage());
       }

       fMessage = theObject.optString("Message", null);
       
       List<SupplyLevelInfo> theLevels = null; 
       // A missing "Levels" array leaves the list null; if one entry fails to parse, entries read
       // before it are kept. Levels are not re-sorted here.
       try
       {
    	   JSONArray theLevelsArray = theObject.getJSONArray("Levels");
    	   theLevels = new LinkedList<SupplyLevelInfo>();
    	   int theLength = theLevelsArray.length();
    	   for (int i = 0; i < theLength; i++)
    	   {
    		   theLevels.add(new SupplyLevelInfo(theLevelsArray.getJSONObject(i)));
    	   }
       }
       catch (JSONException e)
       {
       }
       fLevelsInfo	= (theLevels != null && !theLevels.isEmpty() ? theLevels : null);
    }

    public String getJSONRepresentation() throws JSONException
    {
        JSONObject theObject = new JSONObject();
        if (fMessage != null)
        {
        	theObject.put("Message", fMessage);
        }
        if (fLevelsInfo != null && !fLevelsInfo.isEmpty())
        {
        	JSONArray theLevelsArray = new JSONArray();
        	for (SupplyLevelInfo theLevel : fLevelsInfo)
        	{
        		theLevelsArray.put(theLevel.getJSONRepresentation());
        	}
        	theObject.put("Levels", theLevelsArray);
        }
        
        DateFormat theDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
        String theDate = theDateFormat.format(fCreationDate);
        theObject.put("Date", theDate);

        return theObject.toString();
    }

    public String getMessage()
    {
        return fMessage;
    }
    
    public Collection<? extends SupplyLevelInfo> getLevelsInfo()
    {
    	return fLevelsInfo;
    }
    
    public Date getCreationDate()
    {
        return fCreationDate;
    }
    
    public String getProtocol()
    {
    	return fProtocol;
    }
   
    
    private static int getSupplyOrder(SupplyLevelInfo aLevel)
    {
    	String theName = aLevel.getSupplyName();
		if (theName == null)
		{
			// A nameless supply sorts after every other, even after names matching no phrase,
			// which get the array length plus 10.
			return sColorsOrder.length + 100;
		}
    	theName = theName.toLowerCase(Locale.US);
    	
		int theOrderPos = sColorsOrder.length + 10;
		int theMatchedWordsCount = 0;
		for (int i = 0; i < sColorsOrder.length; i++)
		{
			// A phrase replaces the best so far only with strictly more words, so the earliest
			// index wins ties. For example "photo black cartridge" matches "photo black" at index
			// 4 with 2 words; the later one-word "photo" and "black" do not replace it, so the
			// rank is 4.
			if (theName.contains(sColorsOrder[i]) && sColorsCount[i] > theMatchedWordsCount)
			{
				theOrderPos = i;
				theMatchedWordsCount = sColorsCount[i];
			}
		}
		return theOrderPos;
    }
}
