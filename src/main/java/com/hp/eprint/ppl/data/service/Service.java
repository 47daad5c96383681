package com.hp.eprint.ppl.data.service;

import android.net.Uri;
import android.os.Bundle;

import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.Printer;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.ppl.data.directory.Directory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Fixes the order in which Simple XML writes the listed elements and attributes. strict = false on
 * Root lets parsing skip XML content that has no matching field.
 */
@Order(
    elements = { "name", "display", "icon", "brand", "segment", "geolocation", "connection",
        "company", "release", "sections", "device", "links" },
    attributes = { "favorite", "lastTimeUsed", "id", "directory", "status", "top", "hash",
        "popularity", "settings" }
)
@Root(strict = false)
public class Service extends Printer implements Serializable {

    // Log tag passed to Logger in getUri and supportsFileTypes.
    private static final String TAG = Service.class.getName();

    @Attribute(required = false)
    private boolean favorite;
    // Time taken from the lastTimeUsed attribute and exposed only through getLastTimeUsedServer.
    // The Printer-level getLastTimeUsed and getIntentBundle use mLastTimeUsed instead.
    @Attribute(required = false)
    private long lastTimeUsed;
    @Attribute(required = false)
    private String hash;
    @Attribute(required = false)
    private String settings;
    // Kept as text; getStatus converts it with PrinterStatus.fromString and setStatus stores the
    // enum's toString.
    @Attribute(required = false)
    private String status;
    @Attribute(required = false)
    private String popularity;
    // Together with directoryId this forms the service identity used by equals and getUri.
    @Attribute(required = false)
    private String id;
    @Attribute(required = false)
    private String top;
    @Element(required = false)
    private String name;
    @Element(required = false)
    private String display;
    @Element(required = false)
    private String icon;
    @Element(required = false)
    private String brand;
    @Element(required = false)
    private Segment segment;
    @Element(required = false)
    private GeoLocation geolocation;
    @Element(required = false)
    private Company company;
    @Element(required = false)
    private Connection connection;
    @Element(required = false)
    private Release release;
    // Searched by type, ignoring case, in getSection and fillAddressInfo; the first "address"
    // section feeds the address data in the extra traits.
    @ElementList(required = false)
    private Vector<Section> sections;
    @Element(required = false)
    private Device device;
    // Searched by type in getLink; the first "PHONE" link supplies getPhoneNumber.
    @ElementList(required = false)
    private Vector<Link> links;

    /*
     * Intent-related
     */
    public static final String EXTRA_PPL_SERVICE_ICON = "SERVICE_ICON";
    // Keys inside the extra-traits Bundle that getExtraTraits writes and the Bundle constructor
    // reads back.
    public static final String EXTRA_PPL_SERVICE_PHONE = "SERVICE_PHONE";
    public static final String EXTRA_PPL_SERVICE_DISTANCE = "SERVICE_DISTANCE";
    public static final String EXTRA_PPL_SERVICE_LATITUDE = "SERVICE_LATITUDE";
    public static final String EXTRA_PPL_SERVICE_LONGITUDE = "SERVICE_LONGITUDE";
    public static final String EXTRA_PPL_SERVICE_ADDRESS_INFO = "SERVICE_ADDRESS_INFO";
    public static final String EXTRA_PPL_SERVICE_ADDRESS_TITLE = "SERVICE_ADDRESS_TITLE";
    public static final String EXTRA_PPL_SERVICE_ADDRESS_INFO_LABEL = "SERVICE_ADDRESS_INFO_LABEL";
    public static final String EXTRA_PPL_SERVICE_ADDRESS_INFO_CONTENT = "SERVICE_ADDRESS_INFO_CONTENT";
    public static final String EXTRA_PPL_SERVICE_ADDRESS_LABEL_COMPLETE = "Complete Address";
    public static final String EXTRA_PPL_SERVICE_ADDRESS_LABEL_STREET = "Street";
    public static final String EXTRA_PPL_SERVICE_ADDRESS_LABEL_CITY = "City";
    public static final String EXTRA_PPL_SERVICE_ADDRESS_LABEL_STATE = "State";
    public static final String EXTRA_PPL_SERVICE_ADDRESS_LABEL_COUNTRY = "Country";
    public static final String EXTRA_PPL_SERVICE_DIRECTORY_INFO = "SERVICE_DIRECTORY_INFO";
    public static final String SERVICE_DIRECTORY_OBJECT = "SERVICE_DIRECTORY_OBJECT";

    // Read from the "directory" attribute; it is the first half of the service Uri.
    @Attribute(name = "directory", required = false)
    private String directoryId;

    // Supplies the supported and excluded file types for supportsFileTypes; when it is null, that
    // check accepts every file list.
    @Element(required = false)
    private Directory mDirectory;

    // Client-side last-use time, kept separate from the server's lastTimeUsed attribute.
    @Element(name = "LastTimeUsed", required = false)
    private long mLastTimeUsed;

    // True after the Bundle constructor runs; it selects which branch getExtraTraits takes.
    @Element(required = false)
    private boolean mFromIntent;

    @Element(required = false)
    private String mIntentPhone;

    // Address data carried over from an intent bundle. Only getAddressInformation, getAddressTitle
    // and the intent branch of getExtraTraits read it.
    @Element(required = false)
    private IntentAddressInfo mIntentAddressInfo;

    public static String getDashedDirectoryService(Uri uri) {

        String patchedUri = null;
        if (uri != null) {

            patchedUri = uri.toString().trim();

            if (patchedUri.length() > "ppl://".length()) {
                patchedUri = patchedUri.substring("ppl://".length());
                if (patchedUri.length() <= 0) {
                    patchedUri = null;
                }
            } else {
                patchedUri = null;
            }
        }

        return patchedUri;
    }

    public static String getDirectoryId(Uri uri) {

        String directoryId = null;
        String[] directoryService = getPairDirectoryService(uri);

        if (directoryService != null) {
            directoryId = directoryService[0];
        }

        return directoryId;
    }

    public static String getId(Uri uri) {

        String serviceId = null;
        String[] directoryService = getPairDirectoryService(uri);

        if (directoryService != null) {
            serviceId = directoryService[1];
        }

        return serviceId;
    }

    public static String[] getPairDirectoryService(Uri uri) {

        String[] directoryService = null;
        String patchedUri = getDashedDirectoryService(uri);

        if (patchedUri != null) {
            directoryService = patchedUri.split("-", 2);

            if (directoryService.length != 2) {
                directoryService = null;
            }
        }

        return directoryService;
    }

    // Copies the first section of type "address" into the bundle. The title goes in only if it is
    // non-empty. Each tag with both a non-empty label and non-empty content becomes a small
    // label/content Bundle. The list is added only when at least one tag qualified, so readers
    // must handle a missing key.
    private void fillAddressInfo(Bundle intentBundle) {

        if (sections != null) {
            Section addressInfo = null;
            for (Section addressSection : sections) {
                if (addressSection.getType().equalsIgnoreCase("address")) {
                    addressInfo = addressSection;
                    break;
                }
            }

            if (addressInfo != null) {
                String addressTitle = addressInfo.getTitle();
                if (addressTitle != null && addressTitle.length() > 0) {
                    intentBundle.putString(EXTRA_PPL_SERVICE_ADDRESS_TITLE, addressTitle);
                }

                if (addressInfo.getTags() != null) {
                    ArrayList<Bundle> addressArray = new ArrayList<Bundle>();

                    Vector<Tag> tagVector = addressInfo.getTags();
                    if (tagVector != null) {
                        for (Tag tag : tagVector) {
                            String label = tag.getLabel();
                            String content = tag.getContent();

                            if (label != null && label.length() > 0 && content != null
                                    && content.length() > 0) {
                                Bundle addressLabel = new Bundle();

                                addressLabel.putString(EXTRA_PPL_SERVICE_ADDRESS_INFO_LABEL,
                                        label);
                                addressLabel.putString(EXTRA_PPL_SERVICE_ADDRESS_INFO_CONTENT,
                                        content);

                                addressArray.add(addressLabel);
                            }
                        }
                    }

                    if (addressArray.size() > 0) {
                        intentBundle.putParcelableArrayList(EXTRA_PPL_SERVICE_ADDRESS_INFO,
                                addressArray);
                    }
                }
            }
        }
    }

    // No-argument constructor; fields are then filled through the setters or by XML
    // deserialization.
    public Service() {
    }

    // Rebuilds a service from a bundle laid out by getIntentBundle. The nested PRINTER_BUNDLE must
    // be present, because its getters are called without a null check.
    public Service(Bundle bundle) {

        mFromIntent = true;
        Uri serviceUri = bundle.getParcelable("org.ralvino.intent.extra.PRINTER");
        // Only the service id comes from the Uri; the directory id is read separately from the
        // DIRECTORY_ID extra below. A null or malformed Uri leaves id null.
        id = getId(serviceUri);
        name = bundle.getString("org.ralvino.intent.extra.PRINTER_MODEL");
        display = bundle.getString("org.ralvino.intent.extra.PRINTER_NET_NAME");

        Bundle extraTraits = bundle.getBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE");
        icon = extraTraits.getString(Service.EXTRA_PPL_SERVICE_ICON);
        directoryId = extraTraits.getString("DIRECTORY_ID");
        mDirectory = (Directory) extraTraits.getSerializable(Service.SERVICE_DIRECTORY_OBJECT);
        mIntentPhone = extraTraits.getString(EXTRA_PPL_SERVICE_PHONE);

        // A GeoLocation is always created here, so the intent branch of getExtraTraits can read it
        // directly.
        geolocation = new GeoLocation();
        geolocation.setDistance(extraTraits.getString(EXTRA_PPL_SERVICE_DISTANCE));
        geolocation.setLatitude(extraTraits.getString(EXTRA_PPL_SERVICE_LATITUDE));
        geolocation.setLongitude(extraTraits.getString(EXTRA_PPL_SERVICE_LONGITUDE));

        ArrayList<Bundle> parcelableArrayData = extraTraits
                .getParcelableArrayList(EXTRA_PPL_SERVICE_ADDRESS_INFO);
        // Address info exists only when the sender included the address list.
        if (parcelableArrayData != null) {
            mIntentAddressInfo = new IntentAddressInfo(parcelableArrayData);
            mIntentAddressInfo.setTitle(extraTraits.getString(EXTRA_PPL_SERVICE_ADDRESS_TITLE));
        }
    }

    // Builds the nested extras Bundle. A service parsed from XML takes its phone from the PHONE
    // link and its address from the sections. A service rebuilt from an intent reuses the phone
    // and address it was given, because it has no links or sections to derive them from.
    private Bundle getExtraTraits() {

        Bundle extraTraits = new Bundle();
        if (!mFromIntent) {

            extraTraits.putString(EXTRA_PPL_SERVICE_PHONE, getPhoneNumber());
            extraTraits.putString(EXTRA_PPL_SERVICE_DISTANCE, getDistanceString());
            extraTraits.putString(EXTRA_PPL_SERVICE_LATITUDE, getLatitude());
            extraTraits.putString(EXTRA_PPL_SERVICE_LONGITUDE, getLongitude());

            fillAddressInfo(extraTraits);
        } else {

            extraTraits.putString(EXTRA_PPL_SERVICE_PHONE, mIntentPhone);
            extraTraits.putString(EXTRA_PPL_SERVICE_DISTANCE, getDistanceString());
            extraTraits.putString(EXTRA_PPL_SERVICE_LATITUDE, geolocation.getLatitude());
            extraTraits.putString(EXTRA_PPL_SERVICE_LONGITUDE, geolocation.getLongitude());

            if (mIntentAddressInfo != null) {
                mIntentAddressInfo.fillAddressInfo(extraTraits);
            }
        }

        // These keys are written in both cases and are read back by the Bundle constructor.
        extraTraits.putString(EXTRA_PPL_SERVICE_ICON, getIcon());
        extraTraits.putString("DIRECTORY_ID", directoryId);
        // The directory is stored twice: as its own intent bundle and as a Serializable object,
        // which is what the Bundle constructor restores.
        if (mDirectory != null) {
            extraTraits.putBundle(EXTRA_PPL_SERVICE_DIRECTORY_INFO, mDirectory.getIntentBundle());
            extraTraits.putSerializable(Service.SERVICE_DIRECTORY_OBJECT, mDirectory);
        }
        return extraTraits;
    }

    public String getSettings() {
        return settings;
    }

    // Top-level bundle that the Bundle constructor reverses. Model and net name carry the service
    // name and display name. The Uri may be null when the ids are unset.
    @Override
    public Bundle getIntentBundle() {

        Bundle bundle = new Bundle();
        bundle.putString("org.ralvino.intent.extra.PRINTER_CATEGORY", "com.hpeprint.intent.category.PPL");
        bundle.putParcelable("org.ralvino.intent.extra.PRINTER", getUri());
        bundle.putString("org.ralvino.intent.extra.PRINTER_MODEL", name);   // The "device name" is the service name
        bundle.putString("org.ralvino.intent.extra.PRINTER_NET_NAME", getDisplay());    // The "printer name" is the service display name
        bundle.putBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE", getExtraTraits());
        bundle.putLong("com.hpeprint.intent.extra.PRINTER_LAST_TIME_USED", mLastTimeUsed);
        // The directory also goes at top level, next to the copy inside the extra traits.
        bundle.putSerializable(Service.SERVICE_DIRECTORY_OBJECT, getDirectory());
        return bundle;
    }

    public String getBrand() {
        return brand;
    }

    public Company getCompany() {
        return company;
    }

    public Connection getConnection() {
        return connection;
    }

    public Device getDevice() {
        return device;
    }

    public Directory getDirectory() {
        return mDirectory;
    }

    public String getDirectoryId() {
        return directoryId;
    }

    // Never returns null; an unset display gives an empty string, which getNetName also passes on.
    public String getDisplay() {
        return display == null ? "" : display;
    }

    // Returns 0 when no geolocation is set; getDistanceString returns "" in the same case.
    public float getDistance() {
        return geolocation != null ? geolocation.getFormattedDistance() : 0;
    }

    public String getDistanceString() {
        return geolocation != null ? geolocation.getDistance() : "";
    }

    public GeoLocation getGeolocation() {
        return geolocation;
    }

    public String getHash() {
        return hash;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    @Override
    public long getLastTimeUsed() {
        return mLastTimeUsed;
    }

    @Override
    public void setLastTimeUsed(long lastTimeUsed) {
        this.mLastTimeUsed = lastTimeUsed;
    }

    public long getLastTimeUsedServer() {
        return lastTimeUsed;
    }

    public void setLastTimeUsedServer(long lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    public String getLatitude() {
        return geolocation != null ? geolocation.getLatitude() : null;
    }

    // Returns the first link whose type matches, ignoring case, or null when there are no links or
    // no match.
    public Link getLink(String type) {

        if (links != null) {
            for (Link link : links) {
                if (link.getType().equalsIgnoreCase(type)) {
                    return link;
                }
            }
        }
        return null;
    }

    public Vector<Link> getLinks() {
        return links;
    }

    public String getLongitude() {
        return geolocation != null ? geolocation.getLongitude() : null;
    }

    // Always null; this class holds no MAC address.
    @Override
    public List<String> getMacAddress() {
        return null;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    @Override
    public String getNetName() {
        return getDisplay();
    }

    // Returns null when there is no PHONE link or its data is null or empty, never an empty
    // string.
    public String getPhoneNumber() {

        String phoneNumber = null;
        Link phoneNumberLink = getLink("PHONE");

        if (phoneNumberLink != null && phoneNumberLink.getData() != null
                && phoneNumberLink.getData().length() > 0) {
            phoneNumber = phoneNumberLink.getData();
        }
        return phoneNumber;
    }

    public String getPopularity() {
        return popularity;
    }

    public Release getRelease() {
        return release;
    }

    // Same first-match, case-insensitive rule as getLink, applied to sections.
    public Section getSection(String type) {

        if (sections != null) {
            for (Section section : sections) {
                if (section.getType().equalsIgnoreCase(type)) {
                    return section;
                }
            }
        }
        return null;
    }

    public Vector<Section> getSections() {
        return sections;
    }

    public Segment getSegment() {
        return segment;
    }

    // Always null; this class holds no serial id.
    @Override
    public String getSerialID() {
        return null;
    }

    @Override
    public PrinterStatus getStatus() {

        return PrinterStatus.fromString(status);
    }

    public String getTop() {
        return top;
    }

    public Uri getUri() {
        String directoryId = getDirectoryId();
        String id = getId();
        if (directoryId != null && directoryId.length() > 0 && id != null && id.length() > 0) {
            return Uri.parse("ppl://" + directoryId + "-" + id);
        } else {
            Logger.info(TAG, "Returning null Uri since either directoryId or id (or both) have not been set.");
            return null;
        }
    }

    public boolean isFavorite() {
        return favorite;
    }

    // Two services are equal when both id and directoryId match; other fields are ignored.
    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!(other instanceof Service)) {
            return false;
        }

        Service service = (Service) other;
        // A null id or directoryId matches only another null value.
        return (id == null ? service.getId() == null : id.equals(service.getId()))
                && (directoryId == null ? service.getDirectoryId() == null
                        : directoryId.equals(service.getDirectoryId()));
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setDirectory(Directory directory) {
        this.mDirectory = directory;
    }

    public void setDirectoryId(String directoryId) {
        this.directoryId = directoryId;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setGeolocation(GeoLocation geolocation) {
        this.geolocation = geolocation;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLinks(Vector<Link> links) {
        this.links = links;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPopularity(String popularity) {
        this.popularity = popularity;
    }

    public void setRelease(Release release) {
        this.release = release;
    }

    public void setSections(Vector<Section> sections) {
        this.sections = sections;
    }

    public void setSegment(Segment segment) {
        this.segment = segment;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    // Stored as text so it can be written as an XML attribute; getStatus converts it back.
    @Override
    public void setStatus(PrinterStatus status) {
        this.status = status.toString();
    }

    public void setTop(String top) {
        this.top = top;
    }

    // Reads only mIntentAddressInfo, so it returns null unless address info was supplied through
    // an intent bundle or its XML element.
    public String getAddressInformation(String type) {

        return mIntentAddressInfo != null ? mIntentAddressInfo.getInfo(type) : null;
    }

    public String getAddressTitle() {

        return mIntentAddressInfo != null ? mIntentAddressInfo.getTitle() : null;
    }

    public IntentAddressInfo getIntentAddressInfo() {
        return mIntentAddressInfo;
    }

    // Returns true when there is no directory or the list is empty. Otherwise the directory's
    // support list decides, and a "*" entry accepts anything. Example: supported ["pdf"], excluded
    // ["doc"]. Files a.doc and b.pdf count one excluded file, then b.pdf matches, and 1 of 2 is
    // not all, so the result is true. The single file a.doc is all excluded, so the result is
    // false.
    public boolean supportsFileTypes(List<Uri> files) {

        Directory directory = getDirectory();
        boolean isCompatible = false;

        if (directory == null) {
            Logger.error(TAG,"Cannot check if service supports file type: directory info is null");

            // When we don't have access to the info, the best thing we can do is assume that
            // the service can support all the listed mimetypes.
            isCompatible = true;
        } else if (files.size() == 0) {
            // There's no data being printed!  Let's not even bother with the exclude list...
            isCompatible = true;
        } else {

            List<String> excludeList = Arrays.asList(directory.getExcludeFileTypesBeforeSubmission());
            List<String> fileTypeList = Arrays.asList(directory.getFileTypesSupported());
            boolean found = false;

            // The "*" wildcard skips the per-file check, so the exclude list is not consulted
            // either.
            if (!fileTypeList.contains("*")) {

                // Look for a file type that appears in the support list
                int fileCount = files.size();
                int excludeEntryCount = 0;
                String fileName = null;

                Iterator<Uri> iterator = files.iterator();
                while (iterator.hasNext()) {
                    // Extensions are taken from the Uri text and must match the list entries
                    // exactly.
                    fileName = FileUtils.extractFileExtension(iterator.next().toString());

                    // Is the file type on the 'exclude list'?
                    if (excludeList.contains(fileName)) {
                        excludeEntryCount++;
                    }

                    // If the file extension is found in the support list we are good to go.
                    if (fileTypeList.contains(fileName)) {
                        // The loop stops at the first supported file, so exclusions are counted
                        // only up to and including that file.
                        found = true;
                        break;
                    }
                }

                // If every file has been counted on the 'exclude list', the service is not compatible.
                if (excludeEntryCount == fileCount) {
                    found = false;
                }
            } else {

                found = true;
            }

            isCompatible = found;
        }
        return isCompatible;
    }

}
