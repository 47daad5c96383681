/*
 * Shows a list of document files and opens the one the user picks. onCreate sets the subclass
 * layout, lets the subclass add a footer, then attaches an adapter that shows each File by its
 * name. A subclass calls loadFiles, which checks the storage state and calls back onFilesReady or
 * showSdCardError. A click records the file with RecentDocumentsPolicy before starting the preview
 * activity.
 */
package com.hp.ij.ereader.bookshelf;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

/**
 * A list of documents on the device's storage. Subclasses give the layout, an optional list
 * footer, and fill the list once the storage can be read. Picking a document opens it in the
 * document preview and keeps it among the recent documents.
 */
public abstract class BookshelfBaseActivity extends ListActivity {
    /**
     * The e-reader's document preview.
     */
    static final String PREVIEW_ACTIVITY = "com.hp.ij.ereader.print.PDFPreviewActivity";

    private FileAdapter adapter;

    protected abstract int getLayoutResId();

    protected abstract void addFooter();

    /**
     * The storage can be read; the list may be filled.
     */
    public abstract void onFilesReady();

    public abstract void showSdCardError();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before addFooter runs, and the footer is added before the
        // adapter is attached, so the subclass finds its views and the footer is present when the
        // list first binds.
        setContentView(getLayoutResId());
        addFooter();
        adapter = new FileAdapter(this);
        setListAdapter(adapter);
    }

    @Override
    public ArrayAdapter<File> getListAdapter() {
        return adapter;
    }

    /**
     * Calls onFilesReady when the external storage is mounted, showSdCardError when not.
     */
    protected void loadFiles() {
        // Read-only storage is accepted too, since the list only reads files.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
            onFilesReady();
        } else {
            showSdCardError();
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The item comes from the list rather than the adapter, so footer positions are counted. A
        // footer's item is not a File, so clicking it does nothing.
        Object item = list.getItemAtPosition(position);
        if (item instanceof File) {
            File file = (File) item;
            // The file is recorded before the preview starts, so the recent list already includes
            // it when the user comes back.
            RecentDocumentsPolicy.addFile(this, file);
            // The class name is set explicitly, so the VIEW intent goes to the preview activity
            // and is not offered to other apps.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
                    .setClassName(this, PREVIEW_ACTIVITY));
        }
    }

    /**
     * Shows each document by its name.
     */
    private static class FileAdapter extends ArrayAdapter<File> {
        FileAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The parent builds a TextView from simple_list_item_1 filled with the File's toString
            // (its full path); the text is then replaced with the bare name.
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setText(getItem(position).getName());
            return view;
        }
    }
}
