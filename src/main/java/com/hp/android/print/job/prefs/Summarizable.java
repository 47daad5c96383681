package com.hp.android.print.job.prefs;

import android.content.Context;

/**
 * Interface used to set icon and summary to a preference
 */
public interface Summarizable {
  /**
   * Method used to get the summary string
   * @param context
   * @return  string to be displayed as summary
   */
  public String getSummary(Context context);

  /**
   * Method used to get the icon resource ID
   * @return resource id of the icon 
   */
  public int getIconResourceID();
}
