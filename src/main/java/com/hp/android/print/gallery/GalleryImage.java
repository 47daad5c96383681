/*
 * Identifies one MediaStore image by id, with a selection flag and a file path that is looked up
 * lazily. getPath queries the external images provider and caches a found path; getFile and
 * getSize build on it, so they need a Context only until the path is found.
 */
package com.hp.android.print.gallery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.Serializable;

public class GalleryImage implements Serializable
{

  private static final long serialVersionUID = 2199995269004008908L;

  private String path;
  private final int imageId;
  private boolean selected;

  public GalleryImage(int imageId)
  {
    this.imageId = imageId;
    path = null;
    selected = false;
  }

  /**
   * Queries the single row at EXTERNAL_CONTENT_URI/<id> for its DATA column; when the row is
   * missing or the cursor is null the path stays null.
   */
  private void loadPath(Context context)
  {
    String[] projection = { MediaStore.Images.Media.DATA };

    Cursor cursor = null;
    Uri baseUri = Uri.withAppendedPath(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(imageId));

    cursor = context.getContentResolver().query(baseUri, projection, null, null, null);
    
    if (cursor != null)
    {
      if (cursor.moveToFirst())
      {
        int column_index = cursor
            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        path = cursor.getString(column_index);
      }
      cursor.close();
    }

  }

  public int getId()
  {
    return imageId;
  }

  public long getSize(Context context)
  {
    File f = getFile(context);
    // An unresolved path gives 0, and so does a file that does not exist, since File.length
    // returns 0 for it.
    if (f != null) return f.length();
    else return 0;
  }

  public void setSelected(boolean isSelected)
  {
    selected = isSelected;
  }

  public File getFile(Context context)
  {
    File result = null;
    // File(String) throws NullPointerException when given null, so an unresolved path gives null.
    String p = getPath(context);
    if (p != null) result = new File(p);
    return result;
  }

  public boolean isSelected()
  {
    return selected;
  }

  public String getPath(Context context)
  {
    // Only a non-null path is cached, so a failed lookup is repeated on the next call.
    if (path == null) loadPath(context);

    return path;
  }

}
