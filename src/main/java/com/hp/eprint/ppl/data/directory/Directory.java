/*
 * Describes one directory parsed from XML: an id, type and version, plus optional name, icon,
 * accounts, capabilities, disclaimers and messages. Typed settings are read from capabilities
 * looked up by type name. These cover file-type rules, the maximum file count and the premium
 * value, and isFileSupported combines the file-type rules for a path. getIntentBundle and the
 * Bundle constructor carry id, name and disclaimers through an Android Bundle using the shared
 * EXTRA keys.
 */
package com.hp.eprint.ppl.data.directory;

import android.os.Bundle;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Fixes the order in which attributes and elements are written when this object is serialised.
 */
@Order(attributes = {"version", "premium", "id", "type"}, elements = {"name", "icon", "capabilities", "accounts", "disclaimers", "messages"})
@Root(strict = false)
public class Directory implements Serializable {
	
	// These keys are written by getIntentBundle and read back by the Bundle constructor, so both
	// sides must keep using the same constants.
	public static final String EXTRA_PPL_DIRECTORY_ID						= "DIRECTORY_ID";
	public static final String EXTRA_PPL_DIRECTORY_NAME						= "DIRECTORY_NAME";
	public static final String EXTRA_PPL_DIRECTORY_DISCLAIMERS				= "DIRECTORY_DISCLAIMERS";
	public static final String EXTRA_PPL_DIRECTORY_DISCLAIMERS_DISPLAY_POLICY	= "DIRECTORY_DISCLAIMERS_DISPLAY_POLICY";
	public static final String EXTRA_PPL_DIRECTORY_DISCLAIMERS_ACCEPTED		= "DIRECTORY_DISCLAIMERS_ACCEPTED";
	public static final String EXTRA_PPL_DIRECTORY_DISCLAIMER_TITLE			= "DIRECTORY_DISCLAIMER_TITLE";
	public static final String EXTRA_PPL_DIRECTORY_DISCLAIMER_TEXT			= "DIRECTORY_DISCLAIMER_TEXT";
	
	@ElementList(required=false)
	private Vector<Account> accounts;
	
	@ElementList(required=false)
	private Vector<Capability> capabilities;
	
	@Element(required=false)
	private Disclaimers disclaimers;
	
	@Element(required=false)
	private String icon;
	
	@Attribute
	private String id;
	
	@Element(required=false)
	private String name;
	
	@ElementList(entry="message", required=false)
	private Vector<String> messages;
	
	@Attribute(required=false)
	private String premium;

	@Attribute
	private String type;
	
	@Attribute
	private String version;

	public Directory() {}
	
	// Restores only id, name and disclaimers; type, version, capabilities, accounts, icon,
	// messages and premium stay null on the rebuilt object.
	public Directory(Bundle bundle) {
		id = bundle.getString(EXTRA_PPL_DIRECTORY_ID);
		name = bundle.getString(EXTRA_PPL_DIRECTORY_NAME);
		
		// getIntentBundle writes this list only when at least one disclaimer exists, so a
		// directory with an empty disclaimer list comes back with disclaimers null.
		ArrayList<Bundle> disclaimerBundles = bundle.getParcelableArrayList(EXTRA_PPL_DIRECTORY_DISCLAIMERS);
		if (disclaimerBundles != null) {
			disclaimers = new Disclaimers();
			disclaimers.setDisplay(bundle.getString(EXTRA_PPL_DIRECTORY_DISCLAIMERS_DISPLAY_POLICY));
			// getBoolean yields false when the key is missing.
			disclaimers.setAccepted(bundle.getBoolean(EXTRA_PPL_DIRECTORY_DISCLAIMERS_ACCEPTED));

			Disclaimer disclaimer;
			for (Bundle disclaimerBundle : disclaimerBundles) {
				disclaimer = new Disclaimer();
				disclaimer.setTitle( disclaimerBundle.getString(EXTRA_PPL_DIRECTORY_DISCLAIMER_TITLE) );
				disclaimer.setText( disclaimerBundle.getString(EXTRA_PPL_DIRECTORY_DISCLAIMER_TEXT) );
				disclaimers.add(disclaimer);
			}
		}
	}
	
	// Returns the text after the last dot, e.g. "report.PDF" gives "PDF" and "file." gives "".
	// With no dot, lastIndexOf is -1, the substring is the whole name, it equals the name, and
	// null is returned.
	private static String getExtension(String fileName) {
		String ext = null;
		if ( fileName != null && fileName.length() > 0 ) {
			ext = fileName.substring( fileName.lastIndexOf(".") + 1, fileName.length() );
			if ( ext.equalsIgnoreCase(fileName) ) {
				ext = null;
			}
		}
		return ext;
	}
	
	// Keeps the text after the last File.separator, e.g. "/sdcard/a.pdf" gives "a.pdf"; a path
	// with no separator is returned whole.
	private static String getFileName(String filePath) {
		String fileName = null;
		if ( filePath != null && filePath.length() > 0 ) {
			fileName = filePath.substring( filePath.lastIndexOf(File.separator) + 1, filePath.length() );
		}
		return fileName;
	}
	
	// Overloads rather than overrides Object.equals, so it is chosen only when the argument's
	// static type is Directory. It matches on type and id, both case-sensitive.
	public boolean equals(Directory another) {
		return another.getType().equals(type) && another.getId().equals(id);
	}
	
	public Vector<Account> getAccounts() {
		return accounts;
	}
	
	public Vector<Capability> getCapabilities() {
		return capabilities;
	}

	// Returns the first capability whose type matches ignoring case, or null when there are no
	// capabilities or none match.
	public Capability getCapabilityByType(String type) {
		if (capabilities != null) {
			for (Capability c : capabilities) {
				if (c.getType().equalsIgnoreCase(type)) {
					return c;
				}
			}
		}
		return null;
	}

	public DisclaimerDisplayPolicy getDisclaimerDisplayPolicy() {
		// Null without a disclaimers element; otherwise parse falls back to ONCE for unrecognised
		// text.
		return disclaimers != null ? disclaimers.getDisplayPolicy() : null;
	}

	public Disclaimers getDisclaimers() {
		return disclaimers;
	}
	
	/*
	 * Each directory can specify "ExcludeFileTypesBeforeSubmission" capability.
	 * String of the capability will contain comma separated file type extension if there are excluded types.
	 */
	public String[] getExcludeFileTypesBeforeSubmission() {
		Capability cap = getCapabilityByType("ExcludeFileTypesBeforeSubmission");
		if (cap != null) {
			String content = cap.getContent();
			if (content != null) {
				// Example: " .exe, bat" becomes ["exe", "bat"] after trimming and dropping a
				// leading dot. Empty content splits to a single "" entry, which matches files with
				// no extension in isFileSupported.
				String[] excludedFileTypes =  content.split(",");
				for (int i=0; i<excludedFileTypes.length; i++) {
					excludedFileTypes[i] = excludedFileTypes[i].trim();
					// remove '.' if exists and is first character.
					if (excludedFileTypes[i].startsWith(".")) {
						excludedFileTypes[i] = excludedFileTypes[i].substring(1);
					}
				}
				return excludedFileTypes;
			}
		}
		return null;
	}
	
	/*
	 * Each directory can specify "FileTypesSupported" capability.
	 * String of the capability will contain comma separated supported file type extensions.
	 */
	public String[] getFileTypesSupported() {
		// Parsed the same way as the excluded types; null here means no restriction in
		// isFileSupported.
		Capability cap = getCapabilityByType("FileTypesSupported");
		if (cap != null) {
			String content = cap.getContent();
			if (content != null) {
				
				String[] supportedFileTypes =  content.split(",");
				for (int i=0; i<supportedFileTypes.length; i++) {
					supportedFileTypes[i] = supportedFileTypes[i].trim();
					// remove '.' if exists and is first character.
					if (supportedFileTypes[i].startsWith(".")) {
						supportedFileTypes[i] = supportedFileTypes[i].substring(1);
					}
				}
				return supportedFileTypes;
			}
		}
		return null;
	}
	
	public String getIcon() {
		return icon;
	}
	
	public String getId() {
		return id;
	}
	
	// Disclaimer entries, display policy and accepted flag are added only when the disclaimer list
	// has at least one entry.
	public Bundle getIntentBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_PPL_DIRECTORY_ID, id);
		bundle.putString(EXTRA_PPL_DIRECTORY_NAME, name);
		if (disclaimers != null) {
			if (disclaimers.getList() != null && disclaimers.getList().size() > 0) {
				ArrayList<Bundle> disclaimerBundles = new ArrayList<Bundle>();
				Bundle disclaimerBundle;
				for (Disclaimer disclaimer : disclaimers.getList()) {
					disclaimerBundle = new Bundle();
					disclaimerBundle.putString(EXTRA_PPL_DIRECTORY_DISCLAIMER_TITLE, disclaimer.getTitle());
					disclaimerBundle.putString(EXTRA_PPL_DIRECTORY_DISCLAIMER_TEXT, disclaimer.getText());
					disclaimerBundles.add(disclaimerBundle);
				}
				bundle.putParcelableArrayList(EXTRA_PPL_DIRECTORY_DISCLAIMERS, disclaimerBundles);
				bundle.putString(EXTRA_PPL_DIRECTORY_DISCLAIMERS_DISPLAY_POLICY, disclaimers.getDisplay());
				bundle.putBoolean(EXTRA_PPL_DIRECTORY_DISCLAIMERS_ACCEPTED, isDisclaimersAccepted());
			}
		}
		return bundle;
	}
	
	// Returns 0 when the capability is missing, empty or not an integer, e.g. "10" gives 10 and
	// "ten" gives 0.
	public int getJobMaximumFiles() {
		Capability cap = getCapabilityByType("JobMaximumFiles");
		if (cap != null) {
			String content = cap.getContent();
			if (content != null && content.length() > 0) {
				try {
					return Integer.parseInt(content);
				} catch (Exception e) {
					return 0;
				}
			}
		}
		return 0;
	}
	
	public Vector<String> getMessages() {
		return messages;
	}
	
	public String getName() {
		return name;
	}

	public int getNumberOfDisclaimers() {
		return disclaimers != null ? disclaimers.size() : 0;
	}
	
	// Same fallback as getJobMaximumFiles: a null or non-numeric premium attribute gives 0.
	public int getPremium() {
		int result = 0;
		if (premium != null) {
			try {
				result = Integer.parseInt(premium);
			} catch (Exception e) {}
		}
		return result;
	}

	public String getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}

	public boolean isDisclaimersAccepted() {
		return disclaimers != null ? disclaimers.isAccepted() : false;
	}

	// Exclusions are checked before supported types, so an excluded extension is rejected even
	// when "*" is supported. Example: "/x/photo.JPG" with excluded "exe" and supported "jpg,png"
	// yields ext "JPG", passes the exclusion check and matches "jpg", giving true. A null path
	// yields ext "".
	public boolean isFileSupported(String filePath) {

		String 		ext, fileName = getFileName(filePath);

		// Get file extension.  If no extension, it will be compared as "".
		ext = getExtension(fileName);
		if (ext == null) ext = "";
		ext = ext.trim();

		// excluded types are never supported
		String[] excludedFileTypes = getExcludeFileTypesBeforeSubmission();
		if (excludedFileTypes != null) {
			for (String excludedFileType:excludedFileTypes) {
				if ( ext.equalsIgnoreCase(excludedFileType) ) {
					return false;
				}
			}
		}

		String[] supportedFileTypes = getFileTypesSupported();

		// if no supported types are given, return true
		if (supportedFileTypes == null)
			return true;

		// compare file types
		for (String type : supportedFileTypes) {
			// check for match or for catchall (*)
			if ( ext.equalsIgnoreCase(type.trim()) || type.equalsIgnoreCase("*") ) {
				return true;
			}
		}

		return false;
	}
	
	public void setAccounts(Vector<Account> accounts) {
		this.accounts = accounts;
	}

	public void setCapabilities(Vector<Capability> capabilities) {
		this.capabilities = capabilities;
	}

	public void setDisclaimers(Disclaimers disclaimers) {
		this.disclaimers = disclaimers;
	}

	public void setDisclaimersAccepted(boolean accepted) {
		if (disclaimers != null) {
			disclaimers.setAccepted(accepted);
		}
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public void setMessages(Vector<String> messages) {
		this.messages = messages;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setPremium(String premium) {
		this.premium = premium;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
