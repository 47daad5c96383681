package com.hp.android.print.file;

import android.os.Environment;

import com.hp.android.print.R;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for file typing, icons and disk scans; the recursive disk scan is cached in
 * mFileList until it is cleared.
 */
public class FileSystemTools {

    private static ArrayList<File> mFileList;
    private static final String TAG = FileSystemTools.class.getName();
    public static final MimeType[] ACCEPTABLE_FILE_TYPES =
    {MimeType.PDF, MimeType.TXT, MimeType.DOC, MimeType.DOCX, MimeType.XLS, MimeType.XLSX, MimeType.PPT, MimeType.PPTX};
    public static final MimeType[] OFFICE_FILES_DOC =
    {MimeType.DOC, MimeType.DOCX};
    public static final MimeType[] OFFICE_FILES_SPREADSHEET =
    {MimeType.XLS, MimeType.XLSX};
    public static final MimeType[] OFFICE_FILES_PRESENTATION =
    {MimeType.PPT, MimeType.PPTX};
    public static final MimeType[] IMAGE_FILES =
    {MimeType.JPEG, MimeType.PNG};
    private static boolean usingScanDiskContents = false;
    public enum FileType {IMAGE, PDF, OTHER, TXT, NOT_DEFINED, OFFICE, DOC, XLS, PPT, EMAIL};

    public static FileType getFileType(String fileName){
        final String txt = "txt";
        final String pdf = "pdf";

        FileType type = FileType.OTHER;

        // The text after the last dot is the suffix; a name with no dot is OTHER.
        int pos = fileName.lastIndexOf('.'); //file format: "fileName.extension"

        if (pos == -1){
            return FileType.OTHER;
        }
        String suffix = fileName.substring(pos + 1);

        // Suffixes shorter than three characters are always OTHER.
        if (suffix.length()<3){
            return FileType.OTHER;
        }

        // Office families are checked before images and the plain txt/pdf checks; the first family
        // with a matching extension wins.
        for (int i = 0; i < OFFICE_FILES_DOC.length; i++){
            for (String ext : OFFICE_FILES_DOC[i].getFileExtensions()){
                if (suffix.equalsIgnoreCase(ext)){
                    return FileType.DOC;
                }
            }
        }
        for (int i = 0; i < OFFICE_FILES_SPREADSHEET.length; i++){
            for (String ext : OFFICE_FILES_SPREADSHEET[i].getFileExtensions()){
                if (suffix.equalsIgnoreCase(ext)){
                    return FileType.XLS;
                }
            }
        }
        for (int i = 0; i < OFFICE_FILES_PRESENTATION.length; i++){
            for (String ext : OFFICE_FILES_PRESENTATION[i].getFileExtensions()){
                if (suffix.equalsIgnoreCase(ext)){
                    return FileType.PPT;
                }
            }
        }

        for (int i = 0; i < IMAGE_FILES.length; i++){
            for (String ext : IMAGE_FILES[i].getFileExtensions()){
                if (suffix.equalsIgnoreCase(ext)){
                    return FileType.IMAGE;
                }
            }
        }

        if (suffix.equalsIgnoreCase(txt)){
            type = FileType.TXT;
        }
        if (suffix.equalsIgnoreCase(pdf)){
            type = FileType.PDF;
        }

        return type;
    }

    public static int getFileIcon(String filename){
        final FileType f = FileSystemTools.getFileType(filename);
        return getFileIcon(f);
    }

    public static int getFileIcon(FileType f){
        int ret;
        if (f == FileType.PDF){
            ret = R.drawable.ic_menu_files_pdf;
        } else if (f == FileType.DOC){
            ret = R.drawable.ic_menu_files_doc;
        } else if (f == FileType.PPT){
            ret = R.drawable.ic_menu_files_ppt;
        } else if (f == FileType.XLS){
            ret = R.drawable.ic_menu_files_xls;
        } else if (f == FileType.IMAGE){
            ret = R.drawable.ic_menu_img;
        } else if (f == FileType.EMAIL){
        	ret = R.drawable.ic_menu_email;
        
        }else{
            ret = R.drawable.ic_menu_files_others;
        }
        return ret;
    }

    public static int getFileIconForPrinting(String filename){

        final FileType f = FileSystemTools.getFileType(filename);
        int ret;
        if(f == FileType.PDF){
            ret = R.drawable.ic_menu_files_pdf_printing;
        }else if(f == FileType.DOC){
            ret = R.drawable.ic_menu_files_doc_printing;
        }else if(f == FileType.PPT){
            ret = R.drawable.ic_menu_files_ppt_printing;
        }else if(f == FileType.XLS){
            ret = R.drawable.ic_menu_files_xls_printing;
        }else if(f == FileType.IMAGE){
            ret = R.drawable.ic_menu_files_img_printing;
        }else{
            ret = R.drawable.ic_menu_files_others_printing;
        }
        return ret;
    }

    /**
     * Scans a directory (the external storage if none is given) for its
     * direct contents and returns the acceptable files and folders.
     *
     * @param dir
     *            - The directory whose content we are scanning for acceptable
     *            file types.
     * @return A sorted List of acceptable files/folders, empty if none
     *         were found.
     * @see #ACCEPTABLE_FILE_TYPES
     */
    public static ArrayList<File> scanDirContents(File dir) {
        File[] ret;
        File parentDir;

        if (dir != null){
            parentDir = dir;
        } else {
            parentDir = Environment.getExternalStorageDirectory();
        }

        // Filters the initial search by ACCEPTABLE_FILE_TYPES
        ret = parentDir.listFiles(new MimeTypeFileFilter(ACCEPTABLE_FILE_TYPES));
        final ArrayList<File> filesList = new ArrayList<File>();
        /* Sorts the found files and adds them to the list */
        if (ret != null && ret.length > 0) {

            Arrays.sort(ret, new AbsolutePathComparator());

            for (int i = 0; i < ret.length; i++) {
                filesList.add(ret[i]);
            }
        }

        return filesList;
    }

    /**
     * Checks whether the given files argument holds at least one plain file.
     */
    public static boolean hasFiles(List<File> files) {
        for (File f : files) {
            if (f.isFile()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recursively appends every accepted file under dir to mFileList; folders are entered but
     * never added themselves.
     */
    public static void loadFilesFromDisk(File dir) {
        File parentDir;

        if (dir != null){
            parentDir = dir;
        } else {
            parentDir = Environment.getExternalStorageDirectory();
            if (Log.LOG) {
                String primaryExternalStorage = System.getenv("EXTERNAL_STORAGE");
                String secondaryExternalStorage = System.getenv("SECONDARY_STORAGE");
                Log.d(TAG, "parentDir [" + parentDir + "], Primary Storage [" + primaryExternalStorage + "], Secondary Storage [" + secondaryExternalStorage + "]");
            }
        }

        // The list is created only once and then appended to, so calling this again without
        // clearing gives duplicate entries.
        if (mFileList == null) {
            mFileList = new ArrayList<File>();
        }

        // Filters the initial search by ACCEPTABLE_FILE_TYPES
        File[] ret = parentDir.listFiles(new MimeTypeFileFilter(ACCEPTABLE_FILE_TYPES));


        /* Sorts the found entries, recursing into folders and collecting files */
        if (ret != null && ret.length > 0) {

            Arrays.sort(ret, new AbsolutePathComparator());

            for (int i = 0; i < ret.length; i++) {
                if (ret[i].isDirectory()){
                    loadFilesFromDisk(ret[i]);
                } else {
                    File f = ret[i];
                    mFileList.add(f);
                }
            }
        }
    }

    /**
     * Loads from external storage only on first use; later calls return the same cached list.
     */
    public static ArrayList<File> getFilesFromDisk() {
        if (mFileList == null) {
            loadFilesFromDisk(null);
        }
        return mFileList;
    }

    public static void clearLocalFilesFromDisk() {
        mFileList = null;
    }


    /**
     * Filters a list of files, waiting while another scan is in progress.
     *
     * @param filter
     *            - The filter the files must pass.
     * @param myFileList
     *            - The files to filter.
     * @return The accepted files, or null if no list was given.
     */
    public static ArrayList<File> scanDiskContents(FileFilter filter, ArrayList<File> myFileList) {
        ArrayList<File> filesList;

        // Waits in 100 ms steps while another call is filtering. The flag is a plain static, so
        // the check and the set below are not atomic.
        while (usingScanDiskContents) {
            try {
                Thread.sleep(100);
                Log.e(TAG, "FileSystemTools::scanDiskContents waiting");
            } catch (InterruptedException e) {
                Log.e(TAG, "FileSystemTools::scanDiskContents ");
            }
        }
        usingScanDiskContents = true;

        if (myFileList != null) {
            filesList = new ArrayList<File>();
            for (File f : myFileList) {
                if (filter.accept(f)) {
                    filesList.add(f);
                }
            }
        } else {
            Log.e(TAG, "FileSystemTools:scanDiskContents error");
            filesList = null;
        }
        // The flag is reset only on normal return; if filter.accept throws, later callers keep
        // waiting.
        usingScanDiskContents = false;

        return filesList;
    }

    /**
     * Filters a list of files by name, stopping once enough files were accepted.
     *
     * @param filter
     *            - The name filter the files must pass.
     * @param myFileList
     *            - The files to filter.
     * @param ammount
     *            - The number of accepted files after which the scan stops.
     * @return The accepted files, or null if no list was given.
     */
    public static ArrayList<File> scanDiskContents(FilenameFilter filter, ArrayList<File> myFileList, int ammount) {
        ArrayList<File> filesList;

        if (myFileList != null) {
            filesList = new ArrayList<File>();
            for (File f : myFileList) {
                // No directory is passed, so the filter must judge by name alone.
                if (filter.accept(null,f.getName())) {
                    filesList.add(f);
                }
                // The size is checked after every file, so at most ammount files are returned; an
                // ammount of zero or less still returns the first match.
                if (filesList.size() >= ammount) {
                    break;
                }
            }
        } else {
            Log.e(TAG, "FileSystemTools:scanDiskContents error");
            filesList = null;
        }

        return filesList;
    }

    /**
     * Compares the absolute path of two files, placing directories first.
     */
    private static class AbsolutePathComparator implements Comparator<File> {

        public int compare(File objA, File objB) {
            int ret;
            boolean isFile1Dir = objA.isDirectory();
            boolean isFile2Dir = objB.isDirectory();

            /*
             * If both, file1 and file2 are the same type--(dir or file),
             * compares the absolute path (alphabetical order).
             */
            if (!(isFile1Dir ^ isFile2Dir)) {

                // Paths are upper-cased in the default locale, so the order ignores case.
                final String fileA = objA.getAbsolutePath().toUpperCase(
                        Locale.getDefault());

                final String fileB = objB.getAbsolutePath().toUpperCase(
                        Locale.getDefault());

                ret = fileA.compareTo(fileB);

            } else { // or else determines which of the two is a file or dir.

                if (isFile1Dir) {
                    ret = -1;
                } else {
                    ret = 1;
                }

            }

            return ret;

        }

    }
}
