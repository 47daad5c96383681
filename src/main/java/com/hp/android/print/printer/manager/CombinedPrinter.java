package com.hp.android.print.printer.manager;

import android.net.Uri;
import android.os.Bundle;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.printer.Printer;
import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.printer.PrinterInfo;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.discovery.BleDiscovery;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.ble.data.BleInformation;
import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.ppl.data.directory.Directory;
import com.hp.eprint.ppl.data.service.IntentAddressInfo;
import com.hp.eprint.ppl.data.service.Service;
import com.hp.eprint.utils.InternetController;
import com.hp.eprint.wifip2p.data.WifiP2pPrinter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One combined printer represents the same printer reachable over multiple connection paths.
 */
@Root(name = "CombinedPrinter", strict = false)
@SuppressWarnings("serial")
public class CombinedPrinter implements Serializable {

    private static final String TAG = CombinedPrinter.class.getName();
    @Element(name = "inkLevel", required = false)
    private InkLevel inkLevel = new InkLevel();
    @Element(name = "localPrinter", required = false)
    private LocalPrinter localPrinter;
    @Element(name = "cloudPrinter", required = false)
    private CloudPrinter cloudPrinter;
    @Element(name = "wifiP2pPrinter", required = false)
    private WifiP2pPrinter wifiP2pPrinter;
    @Element(name = "PPLPrinter", required = false)
    private Service PPLPrinter;

    public CombinedPrinter() {
    }

    public CombinedPrinter(Bundle bundle) {
        this(Printer.newInstance(bundle));
    }

    public CombinedPrinter(Printer printer) {
        this.addToCombinedPrinter(printer);
    }

    /**
     * Copy constructor
     */
    public CombinedPrinter(CombinedPrinter combinedPrinter) {
        // Shallow copy: both instances share the same path printers and ink level, so changing one
        // path printer is seen through both. Use clone() to get fresh printer objects.
        this.localPrinter = combinedPrinter.localPrinter;
        this.cloudPrinter = combinedPrinter.cloudPrinter;
        this.wifiP2pPrinter = combinedPrinter.wifiP2pPrinter;
        this.PPLPrinter = combinedPrinter.PPLPrinter;
        this.inkLevel = combinedPrinter.inkLevel;
    }

    /**
     * Check equality for {@link Printer}s
     *
     * @return true when the printers are not equal
     */
    private boolean isDifferent(Printer p1, Printer p2) {
        // Null-safe inequality: two nulls count as equal, one null against a non-null counts as
        // different, otherwise Printer.equals decides.
        return (p1 != null && p2 == null) || (p1 == null && p2 != null) || (p1 != null && !p1.equals(p2));
    }

    /**
     * Adds a {@link PrinterInfo} to this CombinedPrinter.<br>
     * If the printer is not of a type that has something meaningful to contribute to the CombinedPrinter, ignore it
     *
     * @param printerInfo a PrinterInfo, Printer or Service value
     */
    public void addToCombinedPrinter(PrinterInfo printerInfo) {
        // A null argument is ignored. A non-null value of an unlisted type changes nothing but is
        // still logged.
        if (printerInfo != null) {
            // Each matching type replaces the printer already held for that path, so a path keeps
            // at most one printer.
            if (printerInfo instanceof LocalPrinter) {
                this.setLocalPrinter((LocalPrinter) printerInfo);
            } else if (printerInfo instanceof CloudPrinter) {
                this.setCloudPrinter((CloudPrinter) printerInfo);
            } else if (printerInfo instanceof WifiP2pPrinter) {
                this.setWifiP2pPrinter((WifiP2pPrinter) printerInfo);
            } else if (printerInfo instanceof Service) {
                this.setPPLPrinter((Service) printerInfo);
            }
            Logger.info(TAG, "addToCombinedPrinter result: " + toString());
        }
    }

    /**
     * Creates new printer instances from the intent bundles of each available path
     */
    @Override
    public CombinedPrinter clone() {
        // Starts from an empty Bundle. The copy only gets a path printer where the source has one,
        // rebuilt from that printer's intent bundle. The ink level is not carried over, so the
        // copy keeps the fresh InkLevel from its field initializer.
        CombinedPrinter combinedPrinter = new CombinedPrinter(new Bundle());
        LocalPrinter localPrinter = this.getLocalPrinter();
        if (localPrinter != null) {
            combinedPrinter.setLocalPrinter(new LocalPrinter(localPrinter.getIntentBundle()));
        }
        CloudPrinter cloudPrinter = this.getCloudPrinter();
        if (cloudPrinter != null) {
            combinedPrinter.setCloudPrinter(new CloudPrinter(cloudPrinter.getIntentBundle()));
        }
        Service pplPrinter = this.getPPLPrinter();
        if (pplPrinter != null) {
            combinedPrinter.setPPLPrinter(new Service(pplPrinter.getIntentBundle()));
        }
        WifiP2pPrinter wifiP2pPrinter = this.getWifiP2pPrinter();
        if (wifiP2pPrinter != null) {
            combinedPrinter.setWifiP2pPrinter(new WifiP2pPrinter(wifiP2pPrinter.getIntentBundle()));
        }
        return combinedPrinter;
    }

    /**
     * Two objects are considered equal when the printers of every print path are equal
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof CombinedPrinter) {
            CombinedPrinter other = (CombinedPrinter) obj;
            // Every path must match, including paths that neither side has. Two printers that both
            // lack a path count as equal for it, so two empty CombinedPrinters are equal.
            for (PrintCategory path : PrintCategory.values()) {
                if (isDifferent(this.getPrintingPath(path), other.getPrintingPath(path))) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * @return {@link Service#getAddressInformation(String)}
     */
    public String getAddressInformation(String addInfoId) {
        String addrInfo = null;

        // The PPL printer is only read when PPL is the current path. A printer that has a PPL path
        // but is reachable locally, over cloud or over WifiP2P returns null here. The PPL-only
        // getters below follow the same rule.
        if (this.getPrintPath() == PrintCategory.PPL) {
            addrInfo = this.getPPLPrinter().getAddressInformation(addInfoId);
        }

        return addrInfo;
    }

    /**
     * @return {@link Service#getAddressTitle()}
     */
    public String getAddressTitle() {
        String addrTitle = null;

        if (this.getPrintPath() == PrintCategory.PPL) {
            addrTitle = this.getPPLPrinter().getAddressTitle();
        }

        return addrTitle;
    }

    /**
     * @return the print paths for which this printer has a printer
     */
    public List<PrintCategory> getAvailablePrintPath() {
        List<PrintCategory> paths = new ArrayList<>();
        // The list follows a fixed order, LOCAL, CLOUD, WIFIP2P, PPL, whatever the current print
        // path is. An empty list means no path is set.
        if (getLocalPrinter() != null) {
            paths.add(PrintCategory.LOCAL);
        }
        if (getCloudPrinter() != null) {
            paths.add(PrintCategory.CLOUD);
        }
        if (getWifiP2pPrinter() != null) {
            paths.add(PrintCategory.WIFIP2P);
        }
        if (getPPLPrinter() != null) {
            paths.add(PrintCategory.PPL);
        }
        return paths;
    }

    public List<Printer> getAvailablePrintingPath() {
        List<Printer> paths = new ArrayList<>();
        if (getLocalPrinter() != null) {
            paths.add(getLocalPrinter());
        }
        if (getCloudPrinter() != null) {
            paths.add(getCloudPrinter());
        }
        if (getWifiP2pPrinter() != null) {
            paths.add(getWifiP2pPrinter());
        }
        if (getPPLPrinter() != null) {
            paths.add(getPPLPrinter());
        }
        return paths;
    }

    /**
     *
     * @return the BLE information of the local printer, or else of the WifiP2P printer
     */
    public BleInformation getBleInformation() {
        BleDiscovery bleDiscovery = BleDiscovery.getInstance();
        // The local printer is tried first. The WifiP2P printer is only asked when the local
        // lookup finds nothing.
        BleInformation info = bleDiscovery.findBleInformation(getLocalPrinter());
        if (info == null) {
            info = bleDiscovery.findBleInformation(getWifiP2pPrinter());
        }
        return info;
    }

    /**
     * Fetches the {@link Bundle} Object
     *
     * @return Returns Bundle Object
     */
    public Bundle getBundle() {
        // Reads from the printer of the current path. With no path set this is null, so getBundle
        // throws; every bundle-backed getter below inherits that precondition.
        Printer currentPrinter = getPrintingPath();
        return currentPrinter.getIntentBundle();
    }

    public PrinterCapabilities getCapabilities() {
        return (PrinterCapabilities) this.getBundle().getSerializable("org.ralvino.intent.extra.EXTRA_PRINTER_CAPABILITIES");
    }

    /**
     * Fetches the {@link CloudPrinter} Object
     *
     * @return Returns {@link CloudPrinter} Object
     */
    public CloudPrinter getCloudPrinter() {
        return cloudPrinter;
    }

    public Directory getDirectory() {
        return (Directory) this.getBundle().getSerializable("SERVICE_DIRECTORY_OBJECT");
    }

    /**
     * @return distance of the PPL printer, or null if the current print path is not PPL
     */

    public Float getDistance() {
        Float distance = null;
        if (this.getPrintPath() == PrintCategory.PPL) {

            distance = this.getPPLPrinter().getDistance();
        }
        return distance;
    }

    /**
     * Fetches the name to display for the printer
     *
     * @return display name, or "" if no printer is available
     */
    public String getExhibitionName() {
        // A cloud printer wins for the display name even when another path is current. The local
        // name is used only when LOCAL is the current path, not merely present.
        if (getCloudPrinter() != null) {
            return getCloudPrinter().getEmailAddress();
        } else if (getPrintPath() == PrintCategory.LOCAL) {
            return getNetName();
        } else if (getWifiP2pPrinter() != null) {
            return EprintApplication.getAppContext().getString(R.string.cWiFiDirectTapToConnect);
        } else if (getPPLPrinter() != null) {
            return getNetName();
        }

        return "";
    }

    /**
     * Query the icon ID
     */
    public String getIcon() {
        return this.getBundle().getString("SERVICE_ICON");
    }

    /**
     * Query the images from the bundle, plus the PPL icon when the print path is PPL
     */
    public List<String> getImages() {
        List<String> allImageIds = new ArrayList<>();

        ArrayList<String> imageIds = this.getBundle().getStringArrayList("com.hpeprint.intent.extra.PRINTER_IMAGES");
        // The bundle may carry no image list. In that case only the PPL icon, if any, is returned.
        if (imageIds != null) {
            allImageIds.addAll(imageIds);
        }
        if (this.getPrintPath() == PrintCategory.PPL) {
            String icon = this.getPPLPrinter().getIcon();
            if (icon != null) {
                allImageIds.add(icon);
            }
        }
        return allImageIds;
    }

    public InkLevel getInkLevel() {
        return inkLevel;
    }

    /**
     * @return mIntentAddressInfo from the PPL {@link Service}
     */
    public IntentAddressInfo getIntentAddressInfo() {
        IntentAddressInfo intentAddressInfo = null;

        if (this.getPrintPath() == PrintCategory.PPL) {
            intentAddressInfo = this.getPPLPrinter().getIntentAddressInfo();
        }

        return intentAddressInfo;
    }

    /**
     * @return latitude of the printer
     */
    public String getLatitude() {
        String latitude = null;

        if (this.getPrintPath() == PrintCategory.PPL) {
            latitude = this.getPPLPrinter().getLatitude();
        }

        return latitude;
    }

    public LocalPrinter getLocalPrinter() {
        return localPrinter;
    }

    /**
     * @return longitude of the printer
     */
    public String getLongitude() {
        String longitude = null;

        if (this.getPrintPath() == PrintCategory.PPL) {
            longitude = this.getPPLPrinter().getLongitude();
        }

        return longitude;
    }

    /**
     * @return the current MAC addresses if available
     */
    public List<String> getMacAddress() {
        return getPrintingPath().getMacAddress();
    }

    /**
     * Fetches Make and Model of the Printer from the {@link CloudPrinter} if print path is {@link PrintCategory#CLOUD}, else from the bundle
     *
     * @return Returns Make and Model of the Printer
     * @see com.hp.eprint.cloud.data.printer.CloudPrinter#getMakeAndModel()
     * @see #getPrintPath()
     */
    public String getMakeAndModel() {
        // For CLOUD the value comes from the cloud printer object; every other path reads it from
        // the current path's bundle.
        return getPrintPath() == PrintCategory.CLOUD ? getCloudPrinter().getMakeAndModel() : this.getBundle().getString("com.hpeprint.intent.extra.SUPPLIES_PRINTER_MAKE_AND_MODEL");
    }

    public String getModel() {
        return this.getBundle().getString("org.ralvino.intent.extra.PRINTER_MODEL");
    }

    public String getNetName() {
        return this.getPrintingPath().getNetName();
    }

    /**
     * Fetches PPL Printer Object
     */
    public Service getPPLPrinter() {
        return this.PPLPrinter;
    }

    /**
     * <p>
     * Fetches the current Print Path of {@link CombinedPrinter}.</p>
     * <h2>Priorities for Getting Print Path</h2> <blockquote>LocalPrinter can be printed if it is not offline. CloudPrinter can be printed if there is internet connectivity Then, WifiP2P, Ppl or Local, Cloud printers are in the
     * priority order.
     * </blockquote>
     */
    public PrintCategory getPrintPath() {
        // The order is: local when not OFFLINE, then cloud when the internet is reachable, then
        // WifiP2P, then PPL, then an offline local, then cloud without internet. Returns null when
        // no path is set. The result depends on live status and connectivity, so two calls can
        // differ.
        return getLocalPrinter() != null && !getLocalPrinter().getStatus().equals(PrinterStatus.OFFLINE) ? PrintCategory.LOCAL
                : getCloudPrinter() != null && InternetController.getInstance().hasInternet() ? PrintCategory.CLOUD : getWifiP2pPrinter() != null ? PrintCategory.WIFIP2P
                : getPPLPrinter() != null ? PrintCategory.PPL : getLocalPrinter() != null ? PrintCategory.LOCAL : getCloudPrinter() != null ? PrintCategory.CLOUD : null;
    }

    /**
     * Fetches Printer Uri
     */

    public Uri getPrinterUri() {
        return (Uri) this.getBundle().getParcelable("org.ralvino.intent.extra.PRINTER");
    }

    /**
     * Returns the print path to use to send print job
     *
     * @return a Printer to print on
     */
    public Printer getPrintingPath() {
        return getPrintingPath(getPrintPath());
    }

    /**
     * Fetches printing mechanism as defined by {@link PrintCategory}
     *
     * @param path print path type
     * @return the Printer corresponding to this printPath, else null
     * @see PrintCategory
     */
    public Printer getPrintingPath(PrintCategory path) {
        Printer ret = null;
        // A null path throws here because of the switch, so callers must not pass the null that
        // getPrintPath can return.
        switch (path) {
            case LOCAL:
                ret = getLocalPrinter();
                break;
            case CLOUD:
                ret = getCloudPrinter();
                break;
            case WIFIP2P:
                ret = getWifiP2pPrinter();
                break;
            case PPL:
                ret = getPPLPrinter();
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Fetches product number of the printer from the bundle.
     *
     * @return product number
     */
    public String getProductNumber() {
        return this.getBundle().getString("com.hpeprint.intent.extra.SUPPLIES_PRINTER_PRODUCT_NUMBER");

    }

    /**
     * @return The serialID of the printer. See {@link Printer#getSerialID()}
     */
    public String getSerialID() {
        return getPrintingPath().getSerialID();
    }

    /**
     * Returns the current status taken from the {@link #getPrintingPath()}
     *
     * @return current printer status
     */

    public PrinterStatus getStatus() {
        return getPrintingPath().getStatus();
    }

    /**
     * Fetches Sub-Category of the Printer from the bundle
     *
     * @return sub category when available, otherwise null
     */
    public String getSubCategory() {
        return this.getBundle().getString("com.hpeprint.intent.extra.PRINTER_SUB_CATEGORY");
    }

    /**
     * @return uri <em>from the PPL {@link Service}</em>
     */
    public Uri getUri() {
        Uri ret = null;

        if (this.getPrintPath() == PrintCategory.PPL) {
            ret = this.getPPLPrinter().getUri();
        }

        return ret;
    }

    /**
     * Fetches the {@link WifiP2pPrinter} Object if WifiP2pPrinter available
     */
    public WifiP2pPrinter getWifiP2pPrinter() {
        return wifiP2pPrinter;
    }

    public boolean isSamePrinter(CombinedPrinter combinedPrinter) {
        boolean result = false;

        if (combinedPrinter != null) {
            // The paths come from the argument only. One matching path is enough to report the
            // same printer, so this is looser than equals.
            for (PrintCategory path : combinedPrinter.getAvailablePrintPath()) {
                if (!isDifferent(this.getPrintingPath(path), combinedPrinter.getPrintingPath(path))) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Sets CloudPrinter
     */
    public void setCloudPrinter(CloudPrinter cloudPrinter) {
        // The manually-added flag is kept when a printer is replaced: if either the old or the new
        // cloud printer was added manually, the new one is marked as manually added. The incoming
        // object itself is modified.
        if (this.cloudPrinter != null && cloudPrinter != null) {
            boolean isManuallyAdded = cloudPrinter.isManuallyAdded() || this.cloudPrinter.isManuallyAdded();
            cloudPrinter.setManuallyAdded(isManuallyAdded);
        }
        this.cloudPrinter = cloudPrinter;
    }

    public void setInkLevel(InkLevel inkLevel) {
        this.inkLevel = inkLevel;
    }

    /**
     * Sets LocalPrinter
     *
     * @param localPrinter
     */
    public void setLocalPrinter(LocalPrinter localPrinter) {
        // Same manually-added merge as for the cloud printer. Losing capabilities on replace is
        // logged, but the replacement still goes ahead.
        if (this.localPrinter != null && localPrinter != null) {
            boolean isManuallyAdded = localPrinter.isManuallyAdded() || this.localPrinter.isManuallyAdded();
            localPrinter.setManuallyAdded(isManuallyAdded);
        }

        if (this.localPrinter != null && localPrinter != null && this.localPrinter.getCapabilities() != null && localPrinter.getCapabilities() == null) {
            Logger.error(TAG, "Current local printer has lost capabilities " + this.localPrinter);
        }

        this.localPrinter = localPrinter;
    }

    /**
     * Sets PPLPrinter
     *
     * @param PPLPrinter
     */
    public void setPPLPrinter(Service PPLPrinter) {
        this.PPLPrinter = PPLPrinter;
    }

    public void setStatus(PrinterStatus status) {
        // Updates only the printer of the current path. Other paths keep their old status, and
        // when no path is set the call does nothing.
        PrintCategory path = this.getPrintPath();
        Printer printer = path == null ? null : this.getPrintingPath(path);
        if (printer != null) {
            printer.setStatus(status);
        }
    }

    public void setSubCategory(String subCategory) {
        // Only applies when LOCAL is the current path; otherwise the value is dropped.
        if (this.getPrintPath() == PrintCategory.LOCAL) {
            this.getLocalPrinter().setSubCategory(subCategory);
        }
    }

    /**
     * Sets the {@link WifiP2pPrinter}
     *
     * @param wifiP2pPrinter
     */
    public void setWifiP2pPrinter(WifiP2pPrinter wifiP2pPrinter) {
        this.wifiP2pPrinter = wifiP2pPrinter;
    }

    /**
     * @return the PPL printer's answer for the given files, or false if the current print path is not PPL
     */
    public boolean supportsFileTypes(List<Uri> contentTypeList) {
        boolean result = false;

        if (this.getPrintPath() == PrintCategory.PPL) {
            result = this.getPPLPrinter().supportsFileTypes(contentTypeList);
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Guard first: the getters used below would throw when no print path is set.
        if (getPrintPath() == null) {
            builder.append("CombinedPrinter ::").append("NULL-PRINTER");
        } else {
            builder.append("CombinedPrinter :: Printer Name: ").append(getExhibitionName());
            builder.append(" PrinterNetName: ").append(getNetName());
            builder.append(" available paths :").append(getAvailablePrintPath());
            builder.append("| current printPath: ").append(getPrintPath());
            builder.append("| status: ").append(this.getStatus());
        }
        return builder.toString();
    }
}
