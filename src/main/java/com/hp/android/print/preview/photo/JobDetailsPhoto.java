/*
 * Carries the print job details for photos together with a list of per-image edit records
 * (ImageEditionTO). The list is kept private and is copied element by element on every way in and
 * out: the copy constructor, the getter, the setter and copy(). Parcelling writes the base job
 * fields first and then the typed list, and the Parcel constructor reads them back in that same
 * order.
 */
package com.hp.android.print.preview.photo;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.hp.android.print.cropimage.ImageEditionTO;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.utils.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JobDetailsPhoto extends JobDetails {

  /**
   * Both Parcelable methods delegate to helpers that build a single object from a Parcel or an
   * empty array of the requested size.
   */
  public static final Parcelable.Creator<JobDetailsPhoto> CREATOR = new Parcelable.Creator<JobDetailsPhoto>() {
    public JobDetailsPhoto createPhoto(Parcel source) {
      return new JobDetailsPhoto(source);
    }

    public JobDetailsPhoto[] newPhotoArray(int size) {
      return new JobDetailsPhoto[size];
    }

    @Override
    public JobDetailsPhoto createFromParcel(Parcel source) {
      return createPhoto(source);
    }

    @Override
    public JobDetailsPhoto[] newArray(int size) {
      return newPhotoArray(size);
    }
  };

  private final ArrayList<ImageEditionTO> listEditionTO = new ArrayList<>();

  protected JobDetailsPhoto(Parcel in) {
    super(in);
    // Must run after super(in), since writeToParcel writes the list after the base fields.
    in.readTypedList(listEditionTO, ImageEditionTO.CREATOR);
  }

  public JobDetailsPhoto(JobDetailsPhoto original) {
    super(original);
    for (ImageEditionTO editionTO : original.listEditionTO) {
      this.listEditionTO.add(new ImageEditionTO(editionTO));
    }
  }

  /**
   * Starts with an empty edit list; callers fill it through setListEditionTO.
   */
  JobDetailsPhoto(List<File> sourceFiles, FileType type) {
    super(sourceFiles, type);
  }

  @NonNull
  @Override
  public JobDetails copy() {
    return new JobDetailsPhoto(this);
  }

  public Collection<? extends ImageEditionTO> getListEditionTO() {
    // Returns copies, so changes made by the caller never reach the stored records.
    final ArrayList<ImageEditionTO> editionTOs = new ArrayList<>(listEditionTO.size());
    for (ImageEditionTO editionTO : listEditionTO) {
      editionTOs.add(new ImageEditionTO(editionTO));
    }
    return editionTOs;
  }

  public void setListEditionTO(Collection<? extends ImageEditionTO> listEditionTO) {
    this.listEditionTO.clear();
    // A null argument leaves the list empty instead of failing.
    if (listEditionTO != null) {
      for (ImageEditionTO editionTO : listEditionTO) {
        this.listEditionTO.add(new ImageEditionTO(editionTO));
      }
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeTypedList(listEditionTO);
  }
}
