/*
 * Holds one album's GalleryImage items in insertion order under a bucket id and name, and is
 * Serializable together with its items. Sorting a list of buckets puts larger albums first, since
 * compareTo reverses the item counts.
 */
package com.hp.android.print.gallery;

import java.io.Serializable;
import java.util.ArrayList;

public class ImageBucket implements Serializable, Comparable
{

  private static final long serialVersionUID = 4758424627366268957L;

  private final int bucketId;
  private final String bucketName;
  private final ArrayList<GalleryImage> items;

  public ImageBucket(int bucketId, String bucketName)
  {
    super();
    this.bucketId = bucketId;
    this.bucketName = bucketName;
    items = new ArrayList<GalleryImage>();
  }

  public int getBucketId()
  {
    return bucketId;
  }

  public int compareByCount(ImageBucket ab)
  {
    // For example, 12 items against 3 gives -1, so the larger bucket sorts earlier; equal counts
    // give 0.
    if (getItemCount() > ab.getItemCount()) return -1;
    else if (getItemCount() < ab.getItemCount()) return 1;

    return 0;
  }

  public GalleryImage getItem(int position)
  {
    return items.get(position);
  }

  public void setItemSelected(int i, boolean selected)
  {
    GalleryImage o = items.get(i);
    o.setSelected(selected);
  }

  public boolean addItem(GalleryImage item)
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

  @Override
  public int compareTo(Object another)
  {
    // Throws ClassCastException for anything but an ImageBucket.
    return compareByCount((ImageBucket) another);
  }

  public int getSelectedCount()
  {
    int selectedCount = 0;
    // Counts items whose flag is set; an empty bucket gives 0.
    for (GalleryImage image : items) selectedCount = image.isSelected() ? selectedCount + 1 : selectedCount;
    return selectedCount;
  }

  public int getItemCount()
  {
    return items.size();
  }

}
