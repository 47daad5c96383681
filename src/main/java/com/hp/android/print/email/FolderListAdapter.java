package com.hp.android.print.email;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.email.gmail.Credentials;
import com.hp.android.print.utils.DialogUtils;
import com.hp.eprint.utils.AndroidUtils;

import java.util.List;

/**
 * Adapter that stores the Email Folders/Labels
 */
public class FolderListAdapter extends ArrayAdapter {

    /**
     * List that stores all the folders to display
     */
    private List<Credentials> folders;
    /**
     * The position that shows which email folder is selected.
     */
    private int selectedPosition = -1;
    /**
     * Global app context.
     */
    private Context context = EprintApplication.getAppContext();
    /**
     * Inflater used to put the view in memory.
     */
    private LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    /**
     * Stores the list of folders.
     *
     * @param list            list of folders
     * @param defaultSelected the selected folder.
     */
    public FolderListAdapter(List<Credentials> list, Credentials defaultSelected) {
        super(EprintApplication.getAppContext(), R.layout.email_folders_list_item_dialog, list);
        folders = list;
        // indexOf uses Credentials.equals; if the default is not in the list, the result is -1 and
        // no row is highlighted.
        selectedPosition = folders.indexOf(defaultSelected);
    }

    /**
     * Get the selected position.
     *
     * @return the index of the selected position.
     */
    private int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Gets a specific folder.
     *
     * @param position position of the folder.
     * @return the folder object.
     */
    public Credentials getFolder(int position) {
        return folders.get(position);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused, so every visual attribute is set below for both selected
            // and unselected states.
            convertView = inflater.inflate(R.layout.email_folders_list_item_dialog, parent, false);
        }

        Credentials credentials = folders.get(position);
        TextView folderNameView = (TextView) convertView.findViewById(R.id.dialog_item_adapter_email_folder_name);
        TextView folderCountView = (TextView) convertView.findViewById(R.id.dialog_item_adapter_email_folder_count);
        LinearLayout parentView = (LinearLayout) folderNameView.getParent();

        int accentColor = context.getResources().getColor(R.color.eprint_gray2);
        int accentColorCount = context.getResources().getColor(R.color.unified_font_light_gray);
        boolean isSelected = position == getSelectedPosition();

        parentView.setBackgroundResource(isSelected ? R.color.unified_font_blue : android.R.color.transparent);
        folderNameView.setTextColor(isSelected ? Color.WHITE : accentColor);
        folderNameView.setTypeface(DialogUtils.getBoldTypeface());
        folderCountView.setTextColor(isSelected ? Color.WHITE : accentColorCount);
        folderCountView.setTypeface(DialogUtils.getLightTypeface());

        // The folder name comes from getUsername and is capitalized word by word, with words split
        // on spaces.
        folderNameView.setText(AndroidUtils.capitalizeWords(credentials.getUsername(), " "));
        // The count is hidden first so a recycled row never shows a stale count; a negative type
        // means there is no count.
        folderCountView.setVisibility(View.GONE);
        if (credentials.getMessageCount() >= 0) {
            folderCountView.setText(String.valueOf(credentials.getMessageCount()));
            folderCountView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
