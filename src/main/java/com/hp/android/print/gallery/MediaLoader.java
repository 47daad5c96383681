/*
 * Reads every image on external storage from MediaStore and groups the images by bucket into two
 * parallel lists. One list holds ImageBucket entries with plain GalleryImage items, the other
 * holds AlbumPreview entries with ImageObject wrappers of the same items. load fills both lists
 * and then sorts both by item count, and the getters index into them afterwards. load appends to
 * whatever the lists already hold; clear empties both, and releasePreviews frees thumbnails
 * without dropping items.
 */
package com.hp.android.print.gallery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.hp.android.print.utils.ExternalStorageStateOverseer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class MediaLoader
{

  private static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
  private static final String SORT_ORDER_DATE_DESC = MediaStore.Images.ImageColumns.DATE_ADDED + " " + "DESC";
  private static final String[] PROJECTION = new String[] {
      MediaStore.Images.ImageColumns._ID,
      MediaStore.Images.ImageColumns.BUCKET_ID,
      MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
    };
  private final Context context;
  private final ArrayList<ImageBucket> albums;
  private final ArrayList<AlbumPreview> previews;

  public MediaLoader(Context context)
  {
    super();
    this.context = context;
    albums = new ArrayList<ImageBucket>();
    previews = new ArrayList<AlbumPreview>();
  }

  private void sortAll()
  {
    // Both lists receive buckets in the same first-seen order with equal counts, and
    // Collections.sort is stable, so after sorting index i names the same bucket in both lists;
    // albums of equal size keep the order of their newest image.
    Collections.sort(albums);
    Collections.sort(previews);
  }

  public ImageBucket getAlbum(int position)
  {
    return albums.get(position);
  }

  /**
   * Linear search by bucket id; the name is used only when a new bucket is created, so the first
   * row seen for a bucket fixes its name.
   */
  public ImageBucket findOrCreateAlbum(int bucketId, String bucketName)
  {
    ImageBucket result = null;
    Iterator<ImageBucket> it = albums.iterator();
    while (it.hasNext())
    {
      ImageBucket ib = it.next();
      if (ib.getBucketId() == bucketId)
      {
        result = ib;
        break;
      }
    }
    if (result == null)
    {
      result = new ImageBucket(bucketId, bucketName);
      albums.add(result);
    }
    return result;
  }

  public void load() throws IOException
  {
    // Checked before any query, so on this exception both lists are left unchanged.
    if (!ExternalStorageStateOverseer.isAvailable()) { throw new IOException("SD CArd not available, check if it is available for reading before proceed."); }

    Cursor cursor = context.getContentResolver().query(IMAGE_URI, PROJECTION, null, null,
        SORT_ORDER_DATE_DESC);
    int rowCount = cursor.getCount();
    // Rows arrive newest first, so each album's items are appended in that order.
    cursor.moveToFirst();
    for (int i = 0; i < rowCount; i++)
    {
      int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
      int bucketId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID));
      String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));

      ImageBucket ab = findOrCreateAlbum(bucketId, name);
      // The same GalleryImage object is added to the bucket and wrapped in an ImageObject for the
      // preview.
      AlbumPreview ap = findOrCreatePreview(bucketId, name);
      GalleryImage item = new GalleryImage(id);

      ab.addItem(item);
      ap.addItem(new ImageObject(item, context));

      cursor.moveToNext();
    }
    cursor.close();
    sortAll();

  }

  public AlbumPreview getPreview(int i)
  {
    return previews.get(i);
  }

  public AlbumPreview findOrCreatePreview(int bucketId, String bucketName)
  {
    AlbumPreview result = null;
    Iterator<AlbumPreview> it = previews.iterator();
    while (it.hasNext())
    {
      AlbumPreview ap = it.next();
      if (ap.getBucketId() == bucketId)
      {
        result = ap;
        break;
      }
    }
    if (result == null)
    {
      result = new AlbumPreview(bucketId, bucketName);
      previews.add(result);
    }
    return result;
  }

  public void releasePreviews()
  {
    Iterator<AlbumPreview> it = previews.iterator();
    while (it.hasNext())
    {
      AlbumPreview ap = it.next();
      for (int i = 0; i < ap.getItemCount(); i++)
      {
        // Only thumbnails are released; the items themselves stay in the previews.
        ap.getItem(i).releaseThumbnail();
      }
    }
  }

  public void clear()
  {
    albums.clear();
    previews.clear();
  }

  public boolean isEmpty()
  {
    // An empty result also follows a load that has not run or threw.
    return getAlbumCount() == 0;
  }

  public int getAlbumCount()
  {
    return albums.size();
  }

  public int getTotalImageCount()
  {
    int result = 0;
    Iterator<ImageBucket> it = albums.iterator();
    // Sums the item counts across all albums.
    while (it.hasNext())
      result += it.next().getItemCount();
    return result;
  }

}
