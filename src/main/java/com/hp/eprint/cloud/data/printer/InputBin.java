/*
 * Maps one InputBin element of a printer's capabilities XML, read by Simple XML, and converts its
 * strings into the app's option types on each call. Unknown elements are ignored and every child
 * is optional. Names that do not convert are dropped or read as null instead of failing the whole
 * document.
 */
package com.hp.eprint.cloud.data.printer;

import com.hp.eprint.options.MediaCategory;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PaperType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One input bin of a cloud printer: its kind, the media sizes and types it holds and whether it
 * prints on both sides.
 */
@Root( name = "InputBin", strict = false )
public class InputBin implements Serializable {
	@Element( name = "MediaSource", required = false )
	private String mType;

	@ElementList( name = "MediaSizes", entry = "MediaSize", required = false )
	private List<String> mMediaSizes;

	@ElementList( name = "MediaTypes", entry = "MediaType", required = false )
	private List<String> mMediaTypes;

	@Element( name = "Plex", required = false )
	private String mPlex;

	/** The bin's kind, or null when its name is not known. */
	public MediaCategory getType() {
		if ( mType == null ) {
			return null;
		}
		try {
			// The name is trimmed but not case-folded, since valueOf matches the constant name
			// exactly, so a misspelled or unknown bin kind gives null.
			return MediaCategory.valueOf( mType.trim() );
		} catch ( IllegalArgumentException e ) {
			return null;
		}
	}

	public List<PaperSize> getMediaSizes() {
		// Never null: a missing MediaSizes element gives an empty list, and names that fromName
		// does not match are left out.
		List<PaperSize> sizes = new ArrayList<PaperSize>();
		if ( mMediaSizes != null ) {
			for ( String name : mMediaSizes ) {
				PaperSize size = PaperSize.fromName( name );
				if ( size != null ) {
					sizes.add( size );
				}
			}
		}
		return sizes;
	}

	public List<PaperType> getMediaTypes() {
		// Follows the same rules as getMediaSizes: a fresh list each call, empty when the element
		// is absent, with unknown names left out.
		List<PaperType> types = new ArrayList<PaperType>();
		if ( mMediaTypes != null ) {
			for ( String name : mMediaTypes ) {
				PaperType type = PaperType.fromString( name );
				if ( type != null ) {
					types.add( type );
				}
			}
		}
		return types;
	}

	/** The bin's two-sided printing support; null when the bin does not say. */
	public PlexPrinterSupport getPlexMode() {
		return mPlex == null ? null : PlexPrinterSupport.fromString( mPlex );
	}
}
