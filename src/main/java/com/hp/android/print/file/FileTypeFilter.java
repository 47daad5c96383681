/*
 * FileFilter accepting any non-hidden directory, and any file, hidden or not, that
 * FileUtils.matchesAnyType matches against the allowed FileType list.
 */
package com.hp.android.print.file;

import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileTypeFilter implements FileFilter {
  
  private List<FileType> allowedTypes;

  public FileTypeFilter(List<FileType> extensionList) {
    // This constructor keeps the caller's list itself, so later changes to it alter filtering,
    // whereas the array constructor copies into a new list.
    allowedTypes = extensionList;
    
  }

  public FileTypeFilter(FileType[] extensions){
    allowedTypes = new ArrayList<FileType>(extensions.length);
    Collections.addAll(allowedTypes, extensions);
  }
  
  @Override
  public boolean accept(File pathname) {
    return ( ! pathname.isHidden() && pathname.isDirectory()) ||  
        ( pathname.isFile() &&
        FileUtils.matchesAnyType(pathname,allowedTypes  ));
  }
  
}
