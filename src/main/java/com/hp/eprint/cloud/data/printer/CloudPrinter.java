package com.hp.eprint.cloud.data.printer;

import android.net.Uri;
import android.os.Bundle;

import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.printer.Printer;
import com.hp.android.print.utils.PrinterUtils;
import com.hp.eprint.client.XmlUtils;
import com.hp.eprint.options.MarginType;
import com.hp.eprint.utils.InternetController;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root( name = "Printer", strict = false)
public class CloudPrinter extends Printer {

    /**
     * Holds the package name, so the email key reads
     * com.hp.eprint.cloud.data.printer.extra.PRINTER_EMAIL. getExtraTraits and the Bundle
     * constructor use this same key, which lets the email round-trip.
     */
    private static final String PREFIX = CloudPrinter.class.getPackage().getName();
    public static final String EXTRA_PRINTER_EMAIL = PREFIX + ".extra.PRINTER_EMAIL";

    @Element( name = "LastTimeUsed", required = false)
    private long mLastTimeUsed;

    @Element( name = "PrinterName", required = false)
    private String mName;

    @Element( name = "PrinterSupportedProcessingElements", required = false)
    private CloudPrinterCapabilities mPrinterCapabilities;

    @Element( name = "PrinterStatus", required = false)
    private PrinterStatus mStatus;

    @Element( name = "PrinterId", required = false)
    private String mId;

    @Element( name = "PrinterMakeAndModel", required = false)
    private String mMakeAndModel;

    @Element( name = "Capabilitites", required = false)
    private PrinterCapabilities mCapabilities;

    @Element( name = "PrinterEmailAddress", required = false)
    private PrinterEmailAddress mEmailAddress;

    @Element( name = "PrinterSerialNumber", required = false)
    private String mSerialNumber;

    @Element( name = "PrinterModelNumber", required = false)
    private String mModelNumber;

    /**
     * Whether the printer was added manually.
     */
    @Element( name = "manualAdded", required = false)
    private boolean manualAdded;


    /**
     * No-argument constructor that Simple XML uses to build the object before filling fields from
     * elements.
     */
    public CloudPrinter() {
    }

    /**
     * Create cloud printer based on the printer bundle
     * @param printerBundle printer bundle with the printer extras.
     */
    public CloudPrinter(final Bundle printerBundle) {
        mId = getId( (Uri) printerBundle.getParcelable( "org.ralvino.intent.extra.PRINTER" ) );
        mMakeAndModel = printerBundle.getString( "org.ralvino.intent.extra.PRINTER_MODEL" );
        mCapabilities = (PrinterCapabilities) printerBundle.getSerializable( "org.ralvino.intent.extra.EXTRA_PRINTER_CAPABILITIES" );
        // The email comes from the nested bundle under PRINTER_BUNDLE, the same one getExtraTraits
        // fills for getIntentBundle, so the email survives a bundle round trip.
        final Bundle printerTraits = printerBundle.getBundle( "com.hpeprint.intent.extra.PRINTER_BUNDLE" );
        mEmailAddress = new PrinterEmailAddress();
        mEmailAddress.setEmailAddress( printerTraits.getString( EXTRA_PRINTER_EMAIL ) );
        mSerialNumber = printerBundle.getString( "com.hpeprint.intent.extra.PRINTER_SERIAL" );
        mModelNumber = printerBundle.getString( "com.hpeprint.intent.extra.PRINTER_MODEL_NUMBER" );
        manualAdded = printerBundle.getBoolean( "com.hpeprint.intent.extra.PRINTER_MANUALLY_ADDED" );
    }

    /**
     * Prefers capabilities derived from the cloud-supplied element list. It converts them on each
     * call and overwrites mCapabilities with the result. Only when that list is absent is the
     * stored mCapabilities, from XML or a bundle, returned unchanged.
     */
    private PrinterCapabilities getCapabilities() {
        if(mPrinterCapabilities != null) {
            mCapabilities = mPrinterCapabilities.getCapabilities(PrinterUtils.isLaserJet(mMakeAndModel));
        }

        return mCapabilities;
    }

    private Bundle getExtraTraits() {
        Bundle bundle = new Bundle();
        bundle.putString( EXTRA_PRINTER_EMAIL, getEmailAddress() );
        bundle.putString( "com.hpeprint.intent.extra.PRINTER_FAMILY", PrinterUtils.getPrinterCategory( mMakeAndModel ) );
        return bundle;
    }

    public static String getId(final Uri uri) {
        if(uri != null) {
            String sid = uri.toString().trim();
            if (sid.length() > 8)
                return sid.substring(8);
        }
        return null;
    }

    private List<MarginType> getMarginTypes() {
        return mPrinterCapabilities != null ? mPrinterCapabilities.getMarginTypes() : new ArrayList<MarginType>();
    }

    /**
     * Two different objects are equal only when both have a non-null email and the emails match
     * exactly, so a printer without an email equals nothing but itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof CloudPrinter)) {
            return false;
        }

        CloudPrinter incoming = (CloudPrinter) obj;
        String incomingEmail = incoming.getEmailAddress();
        String myEmail = getEmailAddress();

        return (incomingEmail != null && myEmail != null && myEmail.equals( incomingEmail ));
    }

    public String getCapabilitiesUri() {
        return mPrinterCapabilities != null ? mPrinterCapabilities.getLinkLocation() : null;
    }

    public String getEmailAddress() {
        return mEmailAddress != null && mEmailAddress.getEmailAddress() != null ? mEmailAddress.getEmailAddress().getValue() : null;
    }

    public String getId() {
        return mId;
    }

    /**
     * Packs what the Bundle constructor needs to rebuild this printer: id URI, capabilities,
     * model, the nested traits bundle, serial, model number and manual flag. The network name is
     * the email, or the model number when no email is set. Status is always written as ONLINE,
     * whatever getStatus reports.
     */
    @Override
    public Bundle getIntentBundle() {
        Bundle b = new Bundle();
        b.putString( "org.ralvino.intent.extra.PRINTER_CATEGORY", "com.hpeprint.intent.category.CLOUD" );
        b.putParcelable( "org.ralvino.intent.extra.PRINTER", getUri() );
        b.putSerializable( "org.ralvino.intent.extra.EXTRA_PRINTER_CAPABILITIES", getCapabilities() );
        b.putString( "org.ralvino.intent.extra.PRINTER_MODEL", mMakeAndModel );
        b.putString( "org.ralvino.intent.extra.PRINTER_NET_NAME", getEmailAddress() != null ? getEmailAddress() : mModelNumber );
        b.putBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE", getExtraTraits() );

        b.putString( "com.hpeprint.intent.extra.PRINTER_STATUS", com.hp.android.print.printer.PrinterStatus.ONLINE.toString() );
        b.putLong( "com.hpeprint.intent.extra.PRINTER_LAST_TIME_USED", mLastTimeUsed );
        b.putString( "com.hpeprint.intent.extra.PRINTER_SERIAL", getSerialID() );
        b.putString( "com.hpeprint.intent.extra.PRINTER_MODEL_NUMBER", getModelNumber() );
        b.putBoolean( "com.hpeprint.intent.extra.PRINTER_MANUALLY_ADDED", manualAdded );
        return b;
    }

    @Override
    public long getLastTimeUsed() {
        return mLastTimeUsed;
    }

    @Override
    public List<String> getMacAddress() {
        // No MAC for cloud printers
        return null;
    }

    public String getMakeAndModel() {
        return mMakeAndModel;
    }

    public String getModelNumber() {
        return mModelNumber;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String getNetName() {
        return getEmailAddress();
    }

    public CloudPrinterCapabilities getPrinterCapabilities() {
        return mPrinterCapabilities;
    }

    @Override
    public String getSerialID() {
        return mSerialNumber;
    }

    /**
     * Status is not stored: it reflects whether the device currently has internet access, so it
     * can change between calls.
     */
    @Override
    public com.hp.android.print.printer.PrinterStatus getStatus() {
        return InternetController.getInstance().hasInternet() ? com.hp.android.print.printer.PrinterStatus.ONLINE : com.hp.android.print.printer.PrinterStatus.OFFLINE;
    }

    public String getStatusUri() {
        return mStatus != null ? mStatus.getLinkLocation() : null;
    }

    public Uri getUri() {
        return Uri.parse( "cloud://"	 + getId() );
    }

    public boolean isManuallyAdded() {
        return manualAdded;
    }

    @Override
    public void setStatus( com.hp.android.print.printer.PrinterStatus status ) {
    }

    public void setEmailAddress( String emailAddress ) {
        if ( mEmailAddress == null ) {
            mEmailAddress = new PrinterEmailAddress();
        }
        mEmailAddress.setEmailAddress( emailAddress );
    }

    @Override
    public void setLastTimeUsed(long time) {
        mLastTimeUsed = time;
    }

    public void setManuallyAdded(final boolean added) {
        this.manualAdded = added;
    }

    public void setPrinterCapabilities(CloudPrinterCapabilities printerCapabilities) {
        mPrinterCapabilities = printerCapabilities;
    }


    /**
     * Returns the XML produced by XmlUtils.writeXml, decoded with the platform default charset, or
     * null when writing returned no data.
     */
    @Override
    public String toString() {
        final byte[] xmlData = XmlUtils.writeXml( this, false );
        return xmlData == null ? null : new String( xmlData );
    }
}
