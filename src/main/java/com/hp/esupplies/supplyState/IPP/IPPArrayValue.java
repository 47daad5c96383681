/*
 * Holds the several values of one attribute and writes them as IPP additional values. The owning
 * attribute writes the tag reported here and the name, then the first element's content follows
 * directly, and each later element carries its own tag byte and a zero name length. An attribute
 * built from one value stores that value alone, so this class handles two or more values, or none.
 */
package com.hp.esupplies.supplyState.IPP;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * <p>IPP value object which internally contains collection of values</p>
 */
class IPPArrayValue extends IPPValue
{

	//============================================================================
	// Constructor.
	//----------------------------------------------------------------------------

	IPPArrayValue(Collection<? extends IPPValue> aValues)
	{
		// The collection is kept as given, and its iteration order is the order in which values go
		// on the wire.
		fValues = aValues;
	}

	//============================================================================
	// Abstract methods implementation.
	//----------------------------------------------------------------------------

		@Override
		public IPPTag getTag()
		{
			// The first element's tag stands for the whole array. An empty array reports the
			// unsupported tag.
			return fValues.isEmpty() ? IPPTag.kIPPValueUnsupportedTag : fValues.iterator().next().getTag();
		}

		@Override
		public Collection<? extends IPPValue> getArrayValue()
		{
			return fValues;
		}

		@Override
		void encodeContent(IPPEncoder anEncoder) throws IOException
		{
			// An empty array writes no content at all.
			if (!fValues.isEmpty())
			{
				Iterator<? extends IPPValue> theIterator = fValues.iterator();
				// first always
				theIterator.next().encodeContent(anEncoder);
				// others of the same type
				while (theIterator.hasNext())
				{
					IPPValue theValue = theIterator.next();
					anEncoder.encodeByte(theValue.getTag().Value);
					// A zero name length marks the value as another value of the previous
					// attribute. IPPResponse's group decoder adds such values to the current name.
					anEncoder.encodeInt16(0);
					theValue.encodeContent(anEncoder);
				}
			}
		}


	//============================================================================
	// Internal instance section.
	//----------------------------------------------------------------------------

		private final Collection<? extends IPPValue> fValues;
	}
