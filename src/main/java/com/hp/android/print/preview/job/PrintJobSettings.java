/*
 * Static helpers that match a print job's paper settings against the trays a printer reports.
 * Every helper works over PrinterCapabilities.getMedias and skips trays that are not loaded.
 * findSetting picks a tray for a paper kind and size, while getPaperSizeItems and getMediaTypes
 * build menu entries. syncMediaAndCategory, hasConflictingPaperSize and applyDefaultMediaCategory
 * compare the job's size, type and category with the loaded trays and either report a conflict or
 * rewrite the settings. With no tray data the setting helpers change nothing, and the list helpers
 * fall back to fixed defaults.
 */
package com.hp.android.print.preview.job;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArraySet;
import android.util.SparseArray;

import com.hp.android.print.job.info.PrintJobInfo;
import com.hp.android.print.preview.menu.SelectableItem;
import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.utils.CollectionUtils;
import com.hp.eprint.options.MediaCategory;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PaperTray;
import com.hp.eprint.options.PaperType;
import com.hp.eprint.utils.AndroidUtils;

import java.util.Set;

public class PrintJobSettings {

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private PrintJobSettings() {

    }

    /**
     * Returns the first loaded tray whose paper kind equals type and whose size equals size, or of
     * any size when size is null. Failing that it returns the last loaded tray of that kind, then
     * the first loaded tray, and null when printer is null or nothing is loaded. Example: loaded
     * trays A4 plain then letter photo, type photo, size A4: the default starts as A4 plain, is
     * replaced by letter photo, and that tray is returned.
     */
    @Nullable
    static PaperTray findSetting(@Nullable PrinterCapabilities printer,
                                 int type, @Nullable PaperSize size) {
        PaperTray defaultPaperTray = null;

        Set<PaperTray> trays = null;
        trays = printer != null ? printer.getMedias() : null;

        if (!AndroidUtils.isCollectionEmpty(trays)) {
            for (PaperTray item : trays) {
                if (!item.isLoaded()) {
                    continue;
                }

                // The first loaded tray is kept whatever its kind, as the last fallback.
                if (defaultPaperTray == null) {
                    defaultPaperTray = item;
                }

                if (item.getPaperType().getKind() != type) {
                    continue;
                }

                if (size == null || size.equals(item.getPaperSize())) {
                    return item;
                }
                // Right kind but wrong size: a later tray of this kind replaces an earlier one as
                // the fallback.
                defaultPaperTray = item;
            }
        }

        return defaultPaperTray;
    }

    /**
     * Each supported size becomes an item in the order reported, marked selected when some loaded
     * tray holds that size. The counter records its position. With no size list the result is
     * letter, A4 and 4x6, unselected, in positions 0 to 2.
     */
    @NonNull
    public static Set<? extends PrintJobInfo> getPaperSizeItems(
            @NonNull PrinterCapabilities printer) {
        SelectableItem threeFiveByFivePrinterItem = null;
        SelectableItem threeFiveByFiveCloudItem = null;
        Set<SelectableItem> result = new ArraySet<SelectableItem>();

        Set<PaperSize> supportedPaperSizes = printer.getMediaSizes();

        if (AndroidUtils.isCollectionEmpty(supportedPaperSizes)) {
            result.add(new SelectableItem(PaperSize.LETTER, false, 0));
            result.add(new SelectableItem(PaperSize.A4, false, 1));
            result.add(new SelectableItem(PaperSize.SIZE_4x6, false, 2));
        } else {
            int sortingCounter = 0;
            Set<PaperTray> medias = printer.getMedias();

            for (PaperSize size : supportedPaperSizes) {
                boolean selected = false;

                // With no tray list, no size is marked selected.
                if (medias != null) {
                    for (PaperTray mediaContainerStatus : medias) {
                        if (!mediaContainerStatus.isLoaded()) {
                            continue;
                        }
                        if (size.equals(mediaContainerStatus.getPaperSize())) {
                            selected = true;
                            break;
                        }
                    }
                }

                SelectableItem paperSizeItem = new SelectableItem(size, selected, sortingCounter++);

                result.add(paperSizeItem);

                // Both 3.5x5 items are remembered so that one of them can be dropped after the
                // loop.
                if (size.equals(PaperSize.SIZE_3_5x5)) {
                    threeFiveByFivePrinterItem = paperSizeItem;
                }

                if (size.equals(PaperSize.SIZE_3_5x5_CLOUD)) {
                    threeFiveByFiveCloudItem = paperSizeItem;
                }
            }

            // Only one of the two 3.5x5 entries is offered; the cloud one wins when it is selected.
            if (threeFiveByFivePrinterItem != null && threeFiveByFiveCloudItem != null) {
                if (threeFiveByFiveCloudItem.isSelected()) {
                    result.remove(threeFiveByFivePrinterItem);
                } else {
                    result.remove(threeFiveByFiveCloudItem);
                }
            }
        }

        return result;
    }

    /**
     * Looks only at loaded trays of the job's paper size. A tray that matches both type and
     * category ends the scan with nothing changed; otherwise the last mismatching tray's type and
     * category are copied into settings. Example: a job set to A4, plain, generic, with only an A4
     * photo/photo tray loaded, becomes photo type with the photo category.
     */
    public static void syncMediaAndCategory(@NonNull PrinterCapabilities printer,
                                            @NonNull com.hp.android.print.job.PrintJobSettings settings) {
        Set<PaperTray> medias = printer.getMedias();
        if (AndroidUtils.isCollectionEmpty(medias)) {
            return;
        }


        PaperSize paperSize = settings.getPaperSize();
        PaperType paperType = settings.getPaperType();
        MediaCategory category = settings.getMediaCategory();
        PaperTray conflictingMedia = null;

        for (PaperTray media : medias) {
            if (!media.isLoaded() || !media.getPaperSize().equals(paperSize)) {
                continue;
            }

            if (!media.getPaperType().equals(paperType) ||
                    !media.getMediaCategory().equals(category)) {
                conflictingMedia = media;
            } else {
                // An exact match cancels any mismatch recorded earlier.
                conflictingMedia = null;
                break;
            }
        }

        if (conflictingMedia != null) {
            PaperType conflictingType = conflictingMedia.getPaperType();
            if (!conflictingType.equals(paperType)) {
                settings.setPaperType(conflictingType);
            }

            MediaCategory conflictingCategory = conflictingMedia.getMediaCategory();
            if (!conflictingCategory.equals(category)) {
                settings.setMediaCategory(conflictingCategory);
            }
        }
    }


    /**
     * Reports whether choosing paperType would force a different paper size. Among loaded trays of
     * that type, an exact size and category match means no conflict. The same size with another
     * category replaces the candidate, and another size becomes the candidate only if none is set
     * yet. Example: job letter, trays letter plain and A4 photo, paperType photo: the candidate is
     * A4 and letter is present, so the result is true.
     */
    public static boolean hasConflictingPaperSize(@NonNull PrinterCapabilities printer,
                                                  @NonNull com.hp.android.print.job.PrintJobSettings settings,
                                                  @NonNull PaperType paperType) {
        Set<PaperTray> medias = printer.getMedias();
        if (AndroidUtils.isCollectionEmpty(medias)) {
            return false;
        }


        PaperSize paperSize = settings.getPaperSize();
        MediaCategory category = settings.getMediaCategory();
        PaperTray conflictingMedia = null;
        boolean paperSizeWasFound = false;

        for (PaperTray media : medias) {
            if (!media.isLoaded()) {
                continue;
            }

            if (media.getPaperType().equals(paperType)) {
                if (media.getPaperSize().equals(paperSize)) {
                    if (media.getMediaCategory().equals(category)) {
                        conflictingMedia = null;
                        break;
                    } else {
                        conflictingMedia = media;
                    }
                } else if (conflictingMedia == null) {
                    conflictingMedia = media;
                }
            }

            // Presence of the job's size is counted over all loaded trays, whatever their type.
            paperSizeWasFound |= media.getPaperSize().equals(paperSize);
        }

        return paperSizeWasFound && conflictingMedia != null &&
                !conflictingMedia.getPaperSize().equals(paperSize);
    }


    /**
     * Keeps the first PaperType of each kind in the order reported; the SparseArray keyed by kind
     * tracks which kinds are taken. An empty or null list gives PLAIN and PHOTO.
     */
    public static Set<? extends PrintJobInfo> getMediaTypes(
            @NonNull PrinterCapabilities printer) {
        Set<PaperType> supportedMedias = printer.getMediaTypes();

        Set<PaperType> result = new ArraySet<PaperType>();

        if (CollectionUtils.isNotEmpty(supportedMedias)) {
            SparseArray<PaperType> categories = new SparseArray<PaperType>();
            for (PaperType media : supportedMedias) {
                int type = media.getKind();
                if (categories.get(type) != null) {
                    continue;
                }

                result.add(media);
                categories.append(type, media);
            }
        } else {
            result.add(PaperType.PLAIN);
            result.add(PaperType.PHOTO);
        }

        return result;
    }

    /**
     * Runs the same scan as hasConflictingPaperSize with the job's own paper type. It then either
     * moves settings to the candidate tray's size and category or resets the category from the
     * paper type's name.
     */
    public static void applyDefaultMediaCategory(@NonNull PrinterCapabilities printer,
                                                 @NonNull com.hp.android.print.job.PrintJobSettings settings) {
        Set<PaperTray> medias = printer.getMedias();
        if (AndroidUtils.isCollectionEmpty(medias)) {
            return;
        }

        PaperType paperType = settings.getPaperType();
        PaperSize paperSize = settings.getPaperSize();
        MediaCategory category = settings.getMediaCategory();
        PaperTray conflictingMedia = null;
        boolean paperSizeWasFound = false;

        for (PaperTray media : medias) {
            if (!media.isLoaded()) {
                continue;
            }

            if (media.getPaperType().equals(paperType)) {
                if (media.getPaperSize().equals(paperSize)) {
                    if (media.getMediaCategory().equals(category)) {
                        conflictingMedia = null;
                        break;
                    } else {
                        conflictingMedia = media;
                    }
                } else if (conflictingMedia == null) {
                    conflictingMedia = media;
                }
            }

            paperSizeWasFound |= media.getPaperSize().equals(paperSize);
        }

        // The candidate may have the job's own size with another category, in which case only the
        // category changes.
        if (paperSizeWasFound && conflictingMedia != null) {
            PaperSize conflictingPaperSize = conflictingMedia.getPaperSize();
            if (!conflictingPaperSize.equals(paperSize)) {
                settings.setPaperSize(conflictingPaperSize);
            }

            MediaCategory conflictingCategory = conflictingMedia.getMediaCategory();

            if (!conflictingCategory.equals(category)) {
                settings.setMediaCategory(conflictingCategory);
            }
        } else {
            // Also reached after an exact match, since that clears the candidate; the category is
            // then chosen from the paper type's name, not from the matched tray.
            settings.setMediaCategory(
                    paperType.matchesName("HPPhoto") ? MediaCategory.PHOTO
                            : MediaCategory.GENERIC_MEDIA);
        }
    }
}
