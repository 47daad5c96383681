/*
 * Maps a provider type to the FileSource that lists its files. Dropbox, OneDrive and Facebook
 * sources are shared instances from getInstance, each given a provider from CloudProviderFactory.
 * Google Drive and the all-local source are created anew on each call, and the typed local sources
 * are shared instances. A type without a case returns null.
 */
package com.hp.android.print.file;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.cloudproviders.CloudFileDataSource;
import com.hp.android.print.cloudproviders.CloudProviderFactory;
import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.cloudproviders.dropbox.DropboxDataSource;
import com.hp.android.print.cloudproviders.facebook.FacebookCloudProvider;
import com.hp.android.print.cloudproviders.googledrive.GoogleDriveProvider;
import com.hp.android.print.cloudproviders.onedrive.OneDriveDataSource;
import com.hp.android.print.file.source.DocumentFiles;
import com.hp.android.print.file.source.LocalFileSource;
import com.hp.android.print.file.source.PdfFiles;
import com.hp.android.print.file.source.PresentationFiles;
import com.hp.android.print.file.source.SpreadsheetFiles;
import com.hp.android.print.file.source.TextFiles;

public class FileSourceFactory {
	public static FileSource createSource(CloudProviderType providerType) {
		FileSource source = null;
		switch (providerType) {
			case DROPBOX:
				source = DropboxDataSource.getInstance();
				((CloudFileDataSource) source).setProvider(CloudProviderFactory.createProvider(providerType));
				break;
			case ONEDRIVE:
				source = OneDriveDataSource.getInstance();
				((CloudFileDataSource) source).setProvider(CloudProviderFactory.createProvider(providerType));
				break;
			case FACEBOOK:
				// The Facebook SDK is initialized with the application context before its source
				// is fetched.
				com.facebook.FacebookSdk.sdkInitialize(EprintApplication.getAppContext());
				source = FacebookCloudProvider.getInstance();
				((CloudFileDataSource) source).setProvider(CloudProviderFactory.createProvider(providerType));
				break;
			case GOOGLE_DRIVE:
				// The provider is set through the typed variable, so no cast to
				// CloudFileDataSource is needed here.
				GoogleDriveProvider googleDriveSource = new GoogleDriveProvider();
				source = googleDriveSource;
				googleDriveSource.setProvider(CloudProviderFactory.createProvider(providerType));
				break;
			case ALL_LOCAL:
				source = new LocalFileSource();
				break;
			case PDF_LOCAL:
				source = PdfFiles.getInstance();
				break;
			case DOC_LOCAL:
				source = DocumentFiles.getInstance();
				break;
			case PPT_LOCAL:
				source = PresentationFiles.getInstance();
				break;
			case XLS_LOCAL:
				source = SpreadsheetFiles.getInstance();
				break;
			case OTHER_LOCAL:
				source = TextFiles.getInstance();
				break;
		}
		return source;
	}
}
