package com.hp.android.print.file;

import android.support.annotation.NonNull;

import com.hp.android.print.R;
import com.hp.android.print.utils.FileHelper;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers for file type mapping, icons, and a process-wide cache of the document files
 * found on storage.
 */
public class FileUtils {
    public static final String EXTERNAL_STORAGE_KEY = "EXTERNAL_STORAGE";
    public static final String SECONDARY_STORAGE_KEY = "SECONDARY_STORAGE";
    private static final String TAG = FileUtils.class.getName();
    /** Document Types. */
    public final static FileType[] DOCUMENT_TYPES = new FileType[]{FileType.PDF, FileType.TXT,
            FileType.DOC, FileType.DOCX, FileType.XLS, FileType.XLSX, FileType.PPT, FileType.PPTX};

    public final static FileType[] WORD_TYPES = new FileType[]{FileType.DOC, FileType.DOCX};

    public final static FileType[] EXCEL_TYPES = new FileType[]{FileType.XLS, FileType.XLSX};

    public final static FileType[] POWERPOINT_TYPES = new FileType[]{FileType.PPT, FileType.PPTX};

    public final static FileType[] IMAGE_TYPES = new FileType[]{FileType.JPEG, FileType.PNG};

    public final static FileType[] PDF_TYPES = new FileType[]{FileType.PDF};

    public final static FileType[] TEXT_TYPES = new FileType[]{FileType.TXT};
    /** Locations of external storage. */
    public final static List<String> STORAGE_ROOT_PATHS = Arrays.asList("/storage/",
            "/mnt/external_sd");
    /**
     * Null means the storage has not been scanned yet. An empty list means the scan ran and found
     * nothing.
     */
    private static ArrayList<File> cachedFiles = null;

    public static int getFileIcon(FileCategory fileCat) {
        Logger.info(TAG, "::getFileIcon: " + fileCat);
        // Categories with no icon of their own, such as TXT, OTHER and OFFICE, get the generic
        // icon.
        return fileCat == FileCategory.PDF ? R.drawable.ic_menu_files_pdf
                : fileCat == FileCategory.DOC ? R.drawable.ic_menu_files_doc
                : fileCat == FileCategory.PPT ? R.drawable.ic_menu_files_ppt
                : fileCat == FileCategory.XLS ? R.drawable.ic_menu_files_xls
                : fileCat == FileCategory.IMAGE ? R.drawable.ic_menu_files_img
                : fileCat == FileCategory.EMAIL ? R.drawable.ic_menu_files_email
                : R.drawable.ic_menu_files_others;
    }

    public static int getPrintingIcon(FileType aFileType) {
        int icon = R.drawable.ic_menu_files_others_printing;
        if (aFileType != null) {
            switch (aFileType) {
            case ALL_IMAGES:
            case JPEG:
            case PNG:
                icon = R.drawable.ic_menu_files_img_printing;
                break;
            case EMAIL:
                icon = R.drawable.ic_menu_files_email_printing;
                break;
            case PDF:
                icon = R.drawable.ic_menu_files_pdf_printing;
                break;
            case DOC:
            case DOCX:
                icon = R.drawable.ic_menu_files_doc_printing;
                break;
            case XLS:
            case XLSX:
                icon = R.drawable.ic_menu_files_xls_printing;
                break;
            case PPT:
            case PPTX:
                icon = R.drawable.ic_menu_files_ppt_printing;
                break;
            default:
                break;
            }
        }
        return icon;
    }

    public static int getFileIconForName(final String file_name) {
        Logger.info(TAG, "::getFileIcon: " + file_name);
        return getFileIcon(FileUtils.getFileType(file_name));
    }

    /**
     * Identifies whether a directory is a non-empty storage location that is
     * not part of the given environment path.
     * 
     * @param envString the path of the primary storage.
     * @param f the directory to check.
     * @return {@code true} if the directory is a separate, non-empty storage.
     */
    private static Boolean isExternalStorage(String envString, final File f) {
        Boolean isExternalSdCard = false;
        try {
            // A directory that lies on the primary storage path, by raw or canonical path, is
            // never treated as separate storage.
            boolean matches = envString.contains(f.getPath()) || envString.contains(f.getCanonicalPath());
            if (!matches) {
                if (f.exists()) {
                    String[] arr = f.list();
                    // A separate directory only counts when it exists and lists at least one
                    // entry. An unreadable directory gives a null listing and is rejected.
                    if (arr != null && arr.length > 0) {
                        isExternalSdCard = true;
                    }
                }
            }
        } catch (IOException e) {
            Logger.info("Unable to detect external sdcard", e.getMessage());
        }

        return isExternalSdCard;
    }

    /**
     * Lists the document files of a directory. If no directory is given, the
     * primary storage is listed together with the secondary storage.
     * 
     * @param directory the directory to list, or null.
     * @return the files found.
     */
    public static ArrayList<File> scanStorage(File directory) {
        Logger.info(TAG, "::scanStorage: " + directory);
        ArrayList<File> files = new ArrayList<File>();
        // A null directory means the default roots. The secondary storage is scanned first, and
        // the primary storage listing is added after it.
        if (directory == null) {
            String envString = System.getenv(EXTERNAL_STORAGE_KEY);
            // new File throws NullPointerException when the environment variable is unset.
            directory = new File(envString);
            File externalStorage = findSecondaryStorage();
            if (externalStorage != null && externalStorage.exists()) {
                files = FileUtils.scanStorage(externalStorage);
            }
        }

        // This lists only the directory's direct children; it does not recurse.
        File[] allFiles = directory.listFiles(new FileTypeFilter(DOCUMENT_TYPES));
        if (allFiles != null) {
            Collections.addAll(files, allFiles);
        }

        return files;
    }

    /**
     * Finds all files in the cache that match a certain type.
     * 
     * @param filefilter the file type filter
     * @return the files that match the specified type
     */
    public static synchronized ArrayList<File> findCachedFiles(FileFilter filefilter) {
        Logger.info(TAG, "::scanCachedFiles: " + filefilter);
        ArrayList<File> files = new ArrayList<File>();
        // Fills the cache on first use. A warning is logged only when neither storage variable
        // yields a location.
        if (FileUtils.cachedFiles == null && FileUtils.getCachedFiles() == null) {
            Logger.warning(TAG, "No cached files");
        } else {
            // The lock is held for the whole filter pass, so clearCachedFiles cannot null the list
            // mid-iteration.
            for (File file : FileUtils.cachedFiles) {
                Logger.info(TAG, "Checking: " + file.getName());
                if (filefilter.accept(file)) {
                    Logger.info(TAG, "Accepted: " + file.getName());
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * Clear all of the cached files.
     */
    public static synchronized void clearCachedFiles() {
        Logger.info(TAG, "::clearCachedFiles");
        // The next findCachedFiles or getCachedFiles call rescans the storage.
        FileUtils.cachedFiles = null;
    }

    /**
     * Collect the document files below a directory, logging any error.
     * 
     * @param rootDir the directory to scan.
     * @param outFiles the collection that receives the matching files.
     * @return {@code true} if the scan completed.
     */
    private static boolean collectFilesSafely(@NonNull File rootDir, @NonNull Collection<? super File> outFiles) {
        boolean success = false;
        try {
            // Files added before a failure stay in outFiles, so a failed scan leaves a partial
            // cache.
            FileUtils.collectFiles(rootDir, outFiles);
            success = true;
        } catch (OutOfMemoryError e) {
            Logger.verbose(TAG, "Loading files: out of memory", e);
            System.gc();
        } catch (Throwable e) {
            Logger.verbose(TAG, "Error enumerating files", e);
        }
        return success;
    }

    /**
     * Get the category of a file from its extension.
     * 
     * @param name the name of the file
     * @return the file category.
     */
    public static FileCategory getFileType(String name) {
        Logger.info(TAG, "::getFileType: " + name);
        // The category comes from the text after the last dot. "report.docx" gives "docx", while a
        // name with no dot is OTHER.
        int index = name.lastIndexOf('.');
        FileCategory type;
        if (index == -1) {
            type = FileCategory.OTHER;
        } else {
            String extension = name.substring(index + 1);
            // Extensions shorter than three characters are always OTHER, before any type lookup.
            if (extension.length() >= 3) {
                // Order matters only if two type groups share an extension; the first group that
                // matches wins.
                for (FileType supportedType : FileUtils.WORD_TYPES) {
                    // Matching upper-cases the extension, so FileType extension sets are expected
                    // in upper case.
                    if (supportedType.getExtensions().contains(extension.toUpperCase())) {
                        return FileCategory.DOC;
                    }
                }
                for (FileType supportedType : FileUtils.EXCEL_TYPES) {
                    if (supportedType.getExtensions().contains(extension.toUpperCase())) {
                        return FileCategory.XLS;
                    }
                }
                for (FileType supportedType : FileUtils.POWERPOINT_TYPES) {
                    if (supportedType.getExtensions().contains(extension.toUpperCase())) {
                        return FileCategory.PPT;
                    }
                }
                for (FileType supportedType : FileUtils.IMAGE_TYPES) {
                    if (supportedType.getExtensions().contains(extension.toUpperCase())) {
                        return FileCategory.IMAGE;
                    }
                }
                for (FileType supportedType : FileUtils.PDF_TYPES) {
                    if (supportedType.getExtensions().contains(extension.toUpperCase())) {
                        return FileCategory.PDF;
                    }
                }
                for (FileType supportedType : FileUtils.TEXT_TYPES) {
                    if (supportedType.getExtensions().contains(extension.toUpperCase())) {
                        return FileCategory.TXT;
                    }
                }
                type = FileCategory.OTHER;
            } else {
                type = FileCategory.OTHER;
            }
        }

        return type;
    }

    /**
     * Get the cached document files. On first use the primary and the
     * secondary storage are scanned to fill the cache.
     * 
     * @return the cached files, or null if no storage was found.
     */
    public static ArrayList<File> getCachedFiles() {
        Logger.info(TAG, "::getCachedFiles");
        ArrayList<File> files;
        if (FileUtils.cachedFiles != null) {
            files = FileUtils.cachedFiles;
        } else {
            String rootEnvPath = System.getenv(EXTERNAL_STORAGE_KEY);
            if (rootEnvPath != null) {
                // The list is created only when a root is found, so the method returns null when
                // neither storage exists.
                if (FileUtils.cachedFiles == null) {
                    FileUtils.cachedFiles = new ArrayList<File>();
                }

                Logger.info(TAG, "Loading from primary storage");
                FileUtils.collectFilesSafely(new File(rootEnvPath), cachedFiles);
            }

            File extDir = findSecondaryStorage();
            if (extDir != null && extDir.exists()) {
                if (FileUtils.cachedFiles == null) {
                    FileUtils.cachedFiles = new ArrayList<File>();
                }

                Logger.info(TAG, "Loading from secondary storage");
                // Both roots append to the same list. If the secondary path is nested under the
                // primary one, the same files appear twice.
                FileUtils.collectFilesSafely(extDir, cachedFiles);
            }

            files = FileUtils.cachedFiles;
        }
        return files;
    }

    /**
     * Recursively add the document files below a directory, skipping hidden
     * directories.
     * 
     * @param dir the directory to scan for files.
     * @param files the collection to be populated. Files with the matching
     * file extension will be added to it.
     */
    private static void collectFiles(@NonNull File dir, Collection<? super File> files) {
        // list() returns null for unreadable directories, which are skipped.
        String[] dirs = dir.list();
        if (dirs == null) {
            return;
        }
        for (String fileOrDirectory : dirs) {
            File subFile = new File(dir, fileOrDirectory);
            // Hidden directories are skipped, but hidden files are still checked against the
            // document types.
            if (!subFile.isHidden() && subFile.isDirectory()) {
                FileUtils.collectFiles(subFile, files);
            } else if (subFile.isFile() && FileHelper.matchesAnyType(subFile, DOCUMENT_TYPES)) {
                files.add(subFile);
            }
        }
    }

    public static int getPrintingIconForName(String filesAndUris) {
        Logger.info(TAG, "::getFileIconForPrinting: " + filesAndUris);
        return getPrintingIcon(FileType.fromFileName(filesAndUris));
    }

    /**
     * Finds the external storage
     * 
     * @return the secondary file storage
     */
    private static File findSecondaryStorage() {
        // Lookup order: the SECONDARY_STORAGE variable, then the first non-empty directory under
        // the first root path that is not primary, then the second root path.
        String envSecondaryStorage = System.getenv(SECONDARY_STORAGE_KEY);
        String envExternalStorage = System.getenv(EXTERNAL_STORAGE_KEY);
        File extDir;

        // Validate the extDir
        if (envSecondaryStorage != null) {
            extDir = new File(envSecondaryStorage);
            if (extDir.exists()) {
                return extDir;
            }
        }

        extDir = new File(FileUtils.STORAGE_ROOT_PATHS.get(0));
        if (extDir.exists()) {
            File[] subItems = extDir.listFiles();
            if (subItems != null) {
                for (File item : subItems) {
                    if (isExternalStorage(envExternalStorage, item)) {
                        return item;
                    }
                }
            }
        }
        extDir = new File(FileUtils.STORAGE_ROOT_PATHS.get(1));
        if (!extDir.exists()) {
            extDir = null;
        }
        return extDir;
    }

    public enum FileCategory {

        IMAGE, PDF, OTHER, TXT, NOT_DEFINED, OFFICE, DOC, XLS, PPT, FileType,
        /** Email files. */
        EMAIL
    }

}
