/*
 * Adapts recent cloud file entries and per-provider error rows to list views. Entries whose file
 * has a thumbnail use a photo holder that shows the preview image. The rest use a file holder that
 * shows a type icon and the file name, and both kinds show the provider's recent icon. Error rows
 * show one fixed message with the provider's icon.
 */
package com.hp.android.print.homescreen.recentfiles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.homescreen.recent.EntityViewHolder;
import com.hp.android.print.homescreen.recent.ErrorEntity;
import com.hp.android.print.homescreen.recent.ErrorViewHolder;
import com.hp.android.print.homescreen.recent.RemoteEntityAdapter;
import com.hp.android.print.homescreen.recent.cloud.RecentCloudViewHolder;
import com.hp.android.print.homescreen.recent.social.RecentSocialViewHolder;
import com.hp.android.print.utils.FileType;
import com.squareup.picasso.Picasso;

public class RecentFilesAdapter extends RemoteEntityAdapter<RecentFileEntry, CloudProviderType> {

    private static final int VIEW_TYPE_PHOTO = 2;
    private static final int VIEW_TYPE_CLOUD_FILE = 3;

    /**
     * Maps file types to menu icons; paired formats share one icon, and any other type falls back
     * to the generic icon. A null type throws NullPointerException at the switch; CloudFilesLoader
     * skips files whose type is null.
     */
    private int getFileIcon(FileType type) {
        int fileIcon;
        switch (type) {
            case PDF:
                fileIcon = R.drawable.ic_menu_files_pdf;
                break;
            case DOC:
            case DOCX:
                fileIcon = R.drawable.ic_menu_files_doc;
                break;
            case XLS:
            case XLSX:
                fileIcon = R.drawable.ic_menu_files_xls;
                break;
            case PPT:
            case PPTX:
                fileIcon = R.drawable.ic_menu_files_ppt;
                break;
            case PNG:
            case JPEG:
                fileIcon = R.drawable.ic_menu_files_img;
                break;
            default:
                fileIcon = R.drawable.ic_menu_files_others;
                break;
        }

        return fileIcon;
    }

    @Override
    protected void bindErrorViewHolder(ErrorViewHolder holder, ErrorEntity<CloudProviderType> error) {
        Context context = holder.errorMessage.getContext();

        CloudProviderType provider = error.getValue();
        // The same message is shown for every failure reason, including an unlinked account; only
        // the icon varies with the provider.
        String format = context.getString(R.string.cCloudDatasourceError);
        holder.errorMessage.setText(format);
        holder.cloudIcon.setImageResource(provider.recentIconRes);
    }

    @Override
    protected int getEntityType(int position) {
        // Files with a thumbnail get the photo layout, all others the file-name layout.
        return items.get(position).getFile().hasThumbnail() ? VIEW_TYPE_PHOTO : VIEW_TYPE_CLOUD_FILE;
    }

    @Override
    protected EntityViewHolder<RecentFileEntry> createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only VIEW_TYPE_CLOUD_FILE gets the file layout; any other view type gets the photo
        // layout.
        return viewType == VIEW_TYPE_CLOUD_FILE ? new RecentCloudViewHolder(inflater
                .inflate(R.layout.recent_cloud_file_item, parent, false)) : new RecentSocialViewHolder(
                inflater.inflate(R.layout.recent_social_photo_item, parent, false));
    }

    @Override
    protected void bindItemViewHolder(EntityViewHolder<RecentFileEntry> viewHolder, int position) {
        Picasso picasso = Picasso.with(EprintApplication.getAppContext());

        RecentFileEntry entry = items.get(position);

        // The casts below match the holders createItemViewHolder built for the same view types; a
        // type outside these two binds nothing.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_CLOUD_FILE:
                RecentCloudViewHolder holder = (RecentCloudViewHolder) viewHolder;
                FileItem file = entry.getFile();

                holder.cloudIcon.setImageResource(entry.getProvider().recentIconRes);
                // The file row's image is a bundled type icon loaded through Picasso, not a remote
                // thumbnail.
                loadThumbnail(holder.attachmentIcon, picasso.load(getFileIcon(file.getFileType())));
                holder.attachmentName.setText(file.getName());
                break;
            case VIEW_TYPE_PHOTO:
                RecentSocialViewHolder socialHolder = (RecentSocialViewHolder) viewHolder;

                socialHolder.cloudIcon.setImageResource(entry.getProvider().recentIconRes);
                // Photo rows load the file's preview path, so a file with a thumbnail shows its
                // own image instead of a type icon.
                loadThumbnail(socialHolder.thumbnail, picasso.load(entry.getPreviewPath()));
                break;
        }
    }

}
