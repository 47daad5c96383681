/*
 * Holds one album's images as ImageObject items with a lazily built cover drawable, and orders
 * albums by item count, largest first. Items can be added one by one or copied from an
 * ImageBucket, whose GalleryImage entries are each wrapped in a new ImageObject built with the
 * given context. Selection state lives on the items and is counted on demand, never stored here.
 */
package com.hp.android.print.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class AlbumPreview implements Comparable
{

  private final int bucketId;
  private final String bucketName;
  private final ArrayList<ImageObject> items;
  private BitmapDrawable coverDrawable;

  public AlbumPreview(int bucketId, String bucketName)
  {
    super();
    this.bucketId = bucketId;
    this.bucketName = bucketName;
    items = new ArrayList<ImageObject>();

    coverDrawable = null;
  }

  public AlbumPreview(ImageBucket ab, Context context)
  {
    this(ab.getBucketId(), ab.getBucketName());
    for (int i = 0; i < ab.getItemCount(); i++)
      items.add(new ImageObject(ab.getItem(i), context));
  }

  public int getBucketId()
  {
    return bucketId;
  }

  public int compareByCount(AlbumPreview ab)
  {
    // The result is reversed so that sorting puts larger albums first: 12 items against 3 gives
    // -1, so the 12-item album comes before the 3-item one, and equal counts give 0.
    if (getItemCount() > ab.getItemCount()) return -1;
    else if (getItemCount() < ab.getItemCount()) return 1;

    return 0;
  }

  public ImageObject getItem(int position)
  {
    return items.get(position);
  }

  public void setItemSelected(int i, boolean selected)
  {
    ImageObject o = items.get(i);
    o.setSelected(selected);
  }

  public boolean addItem(ImageObject item)
  {
    return items.add(item);
  }

  public String getBucketName()
  {
    return bucketName;
  }

  public void clearItems()
  {
    items.clear();
  }

  public int getSelectedCount()
  {
    int selectedCount = 0;
    for (ImageObject image : items) selectedCount = image.isSelected() ? selectedCount + 1 : selectedCount;
    return selectedCount;
  }

  public int getItemCount()
  {
    return items.size();
  }

  public Drawable getCoverDrawable()
  {
    // With no items buildCover leaves the field null, so every call retries the build and returns
    // null.
    if (coverDrawable == null) buildCover();
    return coverDrawable;
  }

  // Uses the first supported image among the first five as the album cover
  public void buildCover()
  {
    int maxItems = 5;

    if (items.size() < maxItems) maxItems = items.size();

    for (int i = 0; i < maxItems; i++)
    {
      ImageObject tmp = items.get(i);
      // Each examined item overwrites the cover, so if none of the first five is supported the
      // last one examined becomes the cover. The bitmap is copied before releaseThumbnail runs on
      // the item, so the cover keeps its own pixels.
      coverDrawable = new BitmapDrawable(tmp.getBitmap().copy(Bitmap.Config.ARGB_8888, false));
      if (!tmp.isUnsupported())
      {
        tmp.releaseThumbnail();
        break;
      }
      tmp.releaseThumbnail();
    }


  }

  @Override
  public int compareTo(Object another)
  {
    // Any argument that is not an AlbumPreview throws ClassCastException.
    return compareByCount((AlbumPreview) another);
  }

}
