package com.hp.esupplies.supplyState.IPP;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.TreeSet;

/**
 * <p>IPP data block group of attributes representing structured container of attributes.
 * Each group itself can be tagged by special IPP tag.</p>
 */
public final class IPPAttributeGroup
{
	
	/**
	 * <p>Gets collection of attributes held by group.
	 * Depending on whether special group attribute order comparator was specified
	 * the order of collection might be sorted</p>
	 * @return - collection of IPP attributes ordered inside group
	 */
	public final Collection<? extends IPPAttribute> getAttributes()
	{
		return fAttributes;
	}

	/**
	 * <p>Gets tag marker of group. 
	 * For be used while making difference between attribute groups</p>
	 * @return - group tag
	 */
	public final IPPTag getTag()
	{
		return fTag;
	}

	/**
	 * <p>Gets actual value by specified name.
	 * Null will be returned if group doesn't contain requested name or in cause of foul input.</p>
	 * @param aName - name of requested value.
	 * @return - value of requested name or null
	 */
	public final IPPValue getAttributeValue(String aName)
	{
		// A null name returns null instead of failing in the comparison.
		if (aName != null)
		{
			IPPValue theValue = null;
			// The first attribute with a matching name wins; later ones with the same name are
			// never returned.
			for (IPPAttribute theAttribute : fAttributes)
				if (aName.equals(theAttribute.getName()))
				{
					theValue = theAttribute.getValue();
					break;
				}
			return theValue;
		}
		return null;
	}
	
	
	//============================================================================
	// Constructor.
	//----------------------------------------------------------------------------

	IPPAttributeGroup(IPPTag aTag, Comparator<IPPAttribute> anAttributesOrderComparator)
	{
		fTag = aTag;
		// With a comparator the attributes live in a TreeSet, which drops any attribute the
		// comparator ranks equal to one already held; without it, a LinkedList keeps insertion
		// order and duplicates.
		if (anAttributesOrderComparator != null)
			fAttributes = new TreeSet<IPPAttribute>(anAttributesOrderComparator);
		else
			fAttributes = new LinkedList<IPPAttribute>();
	}
	

	//============================================================================
	// Public methods.
	//----------------------------------------------------------------------------

	final void encodeContent(IPPEncoder anEncoder) throws IOException
	{
		// encode group tag marker
		anEncoder.encodeByte(fTag.Value);
		// encode group attribytes
		for (IPPAttribute theAttribute : fAttributes)
			theAttribute.encodeContent(anEncoder);
	}
	
	
	//============================================================================
	// Package section.
	//----------------------------------------------------------------------------
	
	final Collection<IPPAttribute> getAttributesCollection()
	{
		// This hands out the live collection, so adding to it changes what encodeContent writes.
		return fAttributes;
	}

	

	//============================================================================
	// Internal instance section.
	//----------------------------------------------------------------------------

	private final IPPTag fTag;
	private final Collection<IPPAttribute> fAttributes;		
}
