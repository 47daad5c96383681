package com.hp.android.print.file;

import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * A file filter that filters files by file type and name.
 */
public class NameFileFilter implements FileFilter {
  
  /**
   * The file types to be allowed by the filter.
   */
  private FileType [] types;
  
  /**
   * The query to match the file name against.
   */
  private String nameQuery;

  
  public NameFileFilter(FileType [] fileTypes, String textQuery){
    types = fileTypes;
    nameQuery = textQuery;
  }
  @Override
  public boolean accept(File pathname) {
    // Only visible, non-directory files whose type matches and whose name contains the query are
    // accepted.
    return ( ! pathname.isHidden() && ! pathname.isDirectory()) && pathname.isFile() &&
        FileHelper.matchesAnyType(pathname,types) && 
        pathname.getName().toLowerCase(Locale.US).contains(nameQuery.toLowerCase(Locale.US));
  }

}
