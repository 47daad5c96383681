/*
 * Lists the document sources the app knows. The four cloud providers carry icons and an account
 * activity for sign-in, and the six local file categories carry only an analytics key and a title.
 * categoryForFiles picks a local category from a folder's file types, and getLoginProviders gives
 * the cloud providers offered for sign-in on the current device.
 */
package com.hp.android.print.cloudproviders;

import android.content.Context;
import android.os.Build;

import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.dropbox.CloudDropboxAccountActivity;
import com.hp.android.print.cloudproviders.facebook.CloudFacebookAccountActivity;
import com.hp.android.print.cloudproviders.googledrive.CloudGoogleDriveAccountActivity;
import com.hp.android.print.cloudproviders.onedrive.CloudOnedriveAccountActivity;
import com.hp.android.print.file.FolderItem;
import com.hp.android.print.utils.FileType;
import com.hp.eprint.utils.AndroidUtils;

public enum CloudProviderType {

    GOOGLE_DRIVE("GOOGLEDRIVE", R.string.cGoogleDrive, R.drawable.ic_cloud_googledrive, R.drawable.ic_cloud_mini_googledrive, R.drawable.ic_recent_cloud_googledrive, CloudGoogleDriveAccountActivity.class),
    DROPBOX("DROPBOX", R.string.cDropbox, R.drawable.ic_cloud_dropbox, R.drawable.ic_cloud_mini_dropbox, R.drawable.ic_recent_cloud_dropbox, CloudDropboxAccountActivity.class),
    FACEBOOK("FACEBOOK", R.string.cFacebook, R.drawable.ic_cloud_facebook, R.drawable.ic_cloud_mini_facebook, R.drawable.ic_recent_socialphotos_facebook, CloudFacebookAccountActivity.class),
    ONEDRIVE("ONEDRIVE", R.string.cOneDrive, R.drawable.ic_cloud_onedrive, R.drawable.ic_cloud_mini_onedrive, R.drawable.ic_recent_cloud_onedrive, CloudOnedriveAccountActivity.class),

    /**
     * The two-argument constructor leaves the icon fields at 0 and accountActivity null for these
     * local categories.
     */
    ALL_LOCAL("ALL_LOCAL", R.string.cLocal),
    PDF_LOCAL("PDF_LOCAL", R.string.cPDFs),
    DOC_LOCAL("DOC_LOCAL", R.string.cDOCs),
    PPT_LOCAL("PPT_LOCAL", R.string.cPPTs),
    XLS_LOCAL("XLS_LOCAL", R.string.cXlss),
    OTHER_LOCAL("OTHER_LOCAL", R.string.cOthers);

    public String analyticsKey;
    public int iconRes;
    public int titleRes;
    public int recentIconRes;
    public Class accountActivity;

    public int miniIconRes;

    CloudProviderType(String analyticsKey, int titleRes) {
        this.analyticsKey = analyticsKey;
        this.titleRes = titleRes;
    }

    CloudProviderType(String analyticsKey, int titleRes, int iconRes, int miniIconRes, int recentIconRes, Class accountActivity) {
        this.analyticsKey = analyticsKey;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.miniIconRes = miniIconRes;
        this.recentIconRes = recentIconRes;
        this.accountActivity = accountActivity;
    }

    /**
     * The first file type in the folder's list that matches a category decides. For example, a
     * list of TXT then PDF gives OTHER_LOCAL, because TXT is reached first. An empty list, or one
     * with no matching type, gives ALL_LOCAL.
     */
    public static CloudProviderType categoryForFiles(final FolderItem folder) {
        for (FileType fileType : folder.getFileTypes()) {
            if (fileType == FileType.DOCX || fileType == FileType.DOC)
                return DOC_LOCAL;
            if (fileType == FileType.XLS || fileType == FileType.XLSX)
                return XLS_LOCAL;
            if (fileType == FileType.PPT || fileType == FileType.PPTX)
                return PPT_LOCAL;
            if (fileType == FileType.PDF) {
                return PDF_LOCAL;
            }
            if (fileType == FileType.TXT) {
                return OTHER_LOCAL;
            }
        }
        return ALL_LOCAL;
    }

    public static CloudProviderType[] getLoginProviders(Context context) {
        // On devices from the checked manufacturer that lack Google Play services, GOOGLE_DRIVE is
        // left out.
        if (Build.MANUFACTURER.equals("Amazon") && !AndroidUtils.isGooglePlayServicesAvailable(context)) {
            return new CloudProviderType[]{DROPBOX, FACEBOOK, ONEDRIVE};
        }
        // A new array is built on each call, in this order.
        return new CloudProviderType[]{DROPBOX, FACEBOOK, ONEDRIVE, GOOGLE_DRIVE};
    }
 }
