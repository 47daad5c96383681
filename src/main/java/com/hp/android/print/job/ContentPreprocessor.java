/*
 * Decides, off the main thread, whether an auto-scaled image print job should print in fill or fit
 * mode, and pads images that would not fill the paper so the whole job can use fill.
 * startPreprocessing starts a ProcessingTask only for image jobs with ScaleType.AUTO. The task
 * probes each image's bounds, builds a fit, fill or processed ProcessingResult, and hands it back
 * on the main thread through applyResult. notifyCallback then gives the listener the original
 * intent plus a clone carrying the result's attributes, URIs and metadata, and later starts reuse
 * that result until one of its file URIs disappears.
 */
package com.hp.android.print.job;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.hp.android.print.cropimage.CropImageUtils;
import com.hp.android.print.preview.WhiteBackgroundCanvas;
import com.hp.android.print.preview.job.PrintFile;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.ScaleType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

class ContentPreprocessor {
    /**
     * Job identity read once from the first intent; replaceIntentIfSameJob only accepts intents
     * carrying the same value, and a null here means no replacement is ever accepted.
     */
    final String processingUuid;
    private       Intent                intent;
    /**
     * Last finished result, reused by later startPreprocessing calls; null until a task completes
     * or after pruneMissingUris drops it.
     */
    private       ProcessingResult      result;
    /**
     * Running task, or null; applyResult and cancelPreprocessing reset it so a later start can
     * launch another.
     */
    private       ProcessingTask        task;
    private       ProcessingCallback    listener;

    ContentPreprocessor(@NonNull Intent intent) {
        this.intent = intent;
        this.processingUuid = intent.getStringExtra("com.hpeprint.intent.extra.JOB_PROCESSING_UUID");
    }

    /**
     * True only for a non-null intent whose MIME type starts with "image" and whose attributes
     * request ScaleType.AUTO; a missing attributes extra gives false.
     */
    static boolean isAutoImageJob(Intent printIntent) {
        String type = printIntent != null ? printIntent.getType(): null;
        if (type == null || !type.startsWith("image")) {
            return false;
        } else {
            PrintJobSettings settings = (PrintJobSettings) printIntent.getSerializableExtra("org.ralvino.intent.extra.ATTRIBUTES");
            return settings != null && ScaleType.AUTO.equals(settings.getScaleType());
        }
    }

    @MainThread
    void setCallback(@Nullable ProcessingCallback listener) {
        this.listener = listener;
    }

    @MainThread
    void startPreprocessing(@NonNull Context context) {
        // There are three outcomes. A cached result whose files still exist is delivered at once.
        // Otherwise an auto image job launches a task unless one is already running, in which case
        // that task's result arrives later. Any other job is reported unchanged, with the original
        // intent as both arguments.
        if (!pruneMissingUris() && isAutoImageJob(this.intent)) {
            if (this.task == null) {
                this.task = new ContentPreprocessor.ProcessingTask(this.intent);
                // The thread pool executor lets this task run alongside other AsyncTasks instead
                // of queuing behind them on the default serial executor.
                this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{context});
            }
        } else {
            notifyCallback();
        }

    }

    @MainThread
    boolean cancelPreprocessing() {
        if (this.task != null) {
            // With cancel(false) a running doInBackground still finishes, but AsyncTask then calls
            // onCancelled instead of onPostExecute, so the result is never applied; clearing task
            // lets the next start launch a fresh one.
            this.task.cancel(false);
            this.task = null;
            return true;
        } else {
            return false;
        }
    }

    @MainThread
    boolean replaceIntentIfSameJob(Intent intent) {
        // Both the stored uuid and the new intent's extra must be present and equal. The new
        // intent then becomes the base that notifyCallback clones, while a running task keeps the
        // lists it copied at construction.
        if (intent != null && this.processingUuid != null && this.processingUuid.equals(intent.getStringExtra("com.hpeprint.intent.extra.JOB_PROCESSING_UUID"))) {
            this.intent = intent;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reached on the main thread through onPostExecute; the task reference is cleared before
     * notifying so the processor counts as idle when the listener runs.
     */
    private void applyResult(ContentPreprocessor.ProcessingResult result) {
        this.task = null;
        this.result = result;
        this.notifyCallback();
    }

    private void notifyCallback() {
        if (this.listener != null) {
            // No result means nothing was preprocessed, so the listener gets the original intent
            // as both arguments.
            if (this.result == null) {
                this.listener.onProcessed(this.intent, this.intent);
            } else {
                Intent modified = null;
                if (this.intent != null) {
                    // Cloning leaves this.intent untouched. A null field in the result keeps the
                    // clone's existing extra, so a fit or fill result only replaces the
                    // attributes.
                    modified = (Intent) this.intent.clone();
                    if (this.result.attributes != null) {
                        modified.putExtra("org.ralvino.intent.extra.ATTRIBUTES", this.result.attributes);
                    }

                    if (this.result.uris != null) {
                        modified.putExtra("org.ralvino.intent.extra.DATA_ARRAY", this.result.uris);
                    }

                    if (this.result.metadata != null) {
                        modified.putExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY", this.result.metadata);
                    }
                }

                this.listener.onProcessed(this.intent, modified);
            }

        }
    }

    private boolean pruneMissingUris() {
        // Returns true only when a result exists and every file-scheme URI still exists on disk;
        // content and other schemes are not checked. A single missing file drops the whole result,
        // so the next start reprocesses the job.
        ArrayList<Uri> uris = this.result != null ? this.result.uris : null;
        if (uris != null) {
            Iterator iterator = uris.iterator();


            while (iterator.hasNext()) {
                Uri uri = (Uri) iterator.next();
                if ("file".equals(uri.getScheme()) && !(new File(uri.getPath())).exists()) {
                    this.result = null;
                    break;
                }
            }
        }

        return this.result != null;
    }


    /**
     * Called on the main thread with the intent as given and the intent to print; both arguments
     * may be the same object.
     */
    interface ProcessingCallback {
        void onProcessed(Intent original, Intent processed);
    }

    /**
     * Inner, non-static class so onPostExecute can reach the owning processor's applyResult.
     */
    private class ProcessingTask extends AsyncTask<Context, Integer, ContentPreprocessor.ProcessingResult> {
        private static final String LOG_TAG = "ContentPreprocessor::ProcessingTask";
        /**
         * Pixels per paper unit used by processImage: paper dimensions times this value give the
         * sampling limits.
         */
        private static final float TARGET_DPI = 300.0F;
        private final PrintJobSettings     attributes;
        private final ArrayList<Uri>       uris;
        private final ArrayList<Bundle>  metadata;

        ProcessingTask(@NonNull Intent intent) {
            // Builds new settings and new list objects, so replacing the processor's intent later
            // does not change the inputs this task holds. A missing data array becomes an empty
            // list, while missing metadata stays null.
            this.attributes = new PrintJobSettings((PrintJobSettings) intent.getSerializableExtra("org.ralvino.intent.extra.ATTRIBUTES"));
            ArrayList dataArray = intent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
            this.uris = dataArray != null ? new ArrayList(dataArray) : new ArrayList<Uri>();
            ArrayList metadataArray = intent.getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");
            this.metadata = metadataArray != null ? new ArrayList(metadataArray) : null;
        }

        @WorkerThread
        protected ContentPreprocessor.ProcessingResult decideResult(Context... params) {
            ContentResolver resolver = params[0].getContentResolver();
            PaperSize paperSize = this.attributes.getPaperSize();
            boolean[] isFillCompatible = new boolean[this.uris.size()];
            int i = 0;
            int notFillCompatible = 0;
            int fillCompatible = 0;
            for (Uri uri : this.uris) {
                Boolean compatible = this.isFillCompatible(resolver, uri, paperSize);
                // One unreadable image makes the whole job fall back to fit without probing the
                // remaining images.
                if (compatible == null) {
                    Logger.error("ContentPreprocessor::ProcessingTask", "Failed to determine compatibility for: " + uri.toString());
                    return this.buildFitResult();
                }

                if (compatible.booleanValue()) {
                    // These counters act only as flags: what matters is whether any image fell
                    // into each group, not how many did.
                    fillCompatible |= 1;
                    isFillCompatible[i] = true;
                } else {
                    notFillCompatible |= 1;
                    isFillCompatible[i] = false;
                }

                ++i;
            }

            if (fillCompatible == 0) {
                Logger.info("ContentPreprocessor::ProcessingTask", "We have no content that can ge printed in fill mode");
                return this.buildFitResult();
            } else if (notFillCompatible == 0) {
                Logger.info("ContentPreprocessor::ProcessingTask", "All content can ge printed in fill mode");
                return this.buildFillResult();
            } else {
                Logger.info("ContentPreprocessor::ProcessingTask", "Need to process images");
                return this.buildProcessedResult(resolver, isFillCompatible, paperSize);
            }
        }

        @MainThread
        protected void deliverResult(ContentPreprocessor.ProcessingResult result) {
            applyResult(result);
        }

        @Override
        @WorkerThread
        protected ContentPreprocessor.ProcessingResult doInBackground(Context... contexts) {
            return decideResult(contexts);
        }

        @Override
        @MainThread
        protected void onPostExecute(ContentPreprocessor.ProcessingResult result) {
            deliverResult(result);
        }

        private ContentPreprocessor.ProcessingResult buildFitResult() {
            PrintJobSettings attributes = new PrintJobSettings(this.attributes);
            attributes.setScaleType(ScaleType.FIT);
            return new ContentPreprocessor.ProcessingResult(attributes, null, null);
        }

        private ContentPreprocessor.ProcessingResult buildFillResult() {
            PrintJobSettings attributes = new PrintJobSettings(this.attributes);
            attributes.setScaleType(ScaleType.FILL);
            return new ContentPreprocessor.ProcessingResult(attributes, null, null);
        }

        private ContentPreprocessor.ProcessingResult buildProcessedResult(ContentResolver resolver, boolean[] isFillCompatible, PaperSize paperSize) {
            int size = isFillCompatible.length;
            ArrayList<Uri> uris = new ArrayList<Uri>(size);
            // Metadata is rebuilt only when it lines up one-to-one with the URIs. Otherwise it
            // stays null, and notifyCallback leaves the intent's original metadata extra in place.
            ArrayList<Bundle> metadata = this.metadata != null && this.metadata.size() == size ? new ArrayList<Bundle>(size) : null;

            for (int i = 0; i < size; ++i) {
                // Fill-compatible images, and images whose padding fails, keep their original URI
                // and metadata entry, so every position stays aligned with the input order.
                PrintFile file = isFillCompatible[i] ? null : this.processImage(resolver, this.uris.get(i), paperSize);
                if (file != null) {
                    // Whether the original or the current file of the PrintFile is referenced
                    // depends on isRendered.
                    uris.add(Uri.fromFile(file.isRendered() ? file.getOriginalFile() : file.getFile()));
                    if (metadata != null) {
                        metadata.add(file.toBundle());
                    }
                } else {
                    uris.add(this.uris.get(i));
                    if (metadata != null) {
                        metadata.add(this.metadata.get(i));
                    }
                }
            }

            // The whole job is switched to FILL because every image now either fills the paper or
            // was padded to its aspect ratio.
            PrintJobSettings attributes = new PrintJobSettings(this.attributes);
            attributes.setScaleType(ScaleType.FILL);
            return new ContentPreprocessor.ProcessingResult(attributes, uris, metadata);
        }

        @Nullable
        private BitmapFactory.Options getBitmapOptions(@NonNull ContentResolver resolver, @NonNull Uri uri) {
            BitmapFactory.Options options = null;

            try {
                InputStream stream = resolver.openInputStream(uri);
                if (stream != null) {
                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(stream, null, options);
                    stream.close();
                }
            } catch (Exception exc) {
                Logger.error("ContentPreprocessor::ProcessingTask", "Error getting bitmap options", exc);
                options = null;
            }

            return options;
        }

        private Boolean isFillCompatible(@NonNull ContentResolver resolver, @NonNull Uri uri, @NonNull PaperSize size) {
            BitmapFactory.Options options = this.getBitmapOptions(resolver, uri);
            int width = options != null ? options.outWidth : 0;
            int height = options != null ? options.outHeight : 0;
            // Returns null rather than false when bounds are unknown (no options, or a width or
            // height of 0), so decideResult can tell a failed probe from a non-filling image.
            return width != 0 && height != 0 ? Boolean.valueOf(CropImageUtils.isCropFilled(width, height, size)) : null;
        }

        @Nullable
        private PrintFile processImage(@NonNull ContentResolver resolver, @NonNull Uri uri, @NonNull PaperSize paperSize) {
            try {
                float paperWidth = paperSize.getWidth();
                float paperHeight = paperSize.getHeight();
                InputStream inputStream = resolver.openInputStream(uri);
                BitmapFactory.Options optionsBounds = new BitmapFactory.Options();
                optionsBounds.inJustDecodeBounds = true;
                if (inputStream != null) {
                    BitmapFactory.decodeStream(inputStream, null, optionsBounds);
                    inputStream.close();
                }

                int width = optionsBounds.outWidth;
                int height = optionsBounds.outHeight;
                if (width <= 0 && height <= 0) {
                    return null;
                }

                // When the image and the paper differ in orientation, the paper dimensions are
                // swapped, so a landscape photo is padded towards landscape paper proportions
                // instead of being rotated.
                boolean landscape = width > height;
                boolean orientationTarget = paperWidth > paperHeight;
                float targetWidth;
                float targetHeight;
                if (landscape != orientationTarget) {
                    targetWidth = paperHeight;
                    targetHeight = paperWidth;
                } else {
                    targetWidth = paperWidth;
                    targetHeight = paperHeight;
                }

                float maxWidth = targetWidth * 300.0F;
                float maxHeight = targetHeight * 300.0F;
                // Example: a target of 11 by 8.5 gives limits of 3300 by 2550. For a 16000 by
                // 12000 image, halving once gives 8000, which is still at least 3300, so
                // sampleSize goes to 2 and then 4. At 4 the next halving would give 2000 and 1500,
                // below both limits, so the loop stops and the image decodes at 4000 by 3000.
                int sampleSize = 1;

                // Largest power-of-two sample size that keeps the image at or above the target resolution
                while (width / sampleSize / 2 >= maxWidth || height / sampleSize / 2 >= maxHeight) {
                    sampleSize *= 2;
                }

                BitmapFactory.Options optionsResized = new BitmapFactory.Options();
                optionsResized.inSampleSize = sampleSize;
                // The stream is reopened because the bounds pass consumed the first one.
                inputStream = resolver.openInputStream(uri);
                Bitmap inputBitmap = null;
                if (inputStream != null) {
                    inputBitmap = BitmapFactory.decodeStream(inputStream, null, optionsResized);
                    inputStream.close();
                }

                if (inputBitmap == null) {
                    Logger.error("ContentPreprocessor::ProcessingTask", "Error processing image, cannot load the original bitmap");
                    return null;
                } else {
                    int inputWidth = inputBitmap.getWidth();
                    int inputHeight = inputBitmap.getHeight();
                    // Center the image on a canvas with the paper's aspect ratio
                    int outputWidth = (int) Math.max((float) inputWidth, (float) inputHeight * targetWidth / targetHeight);
                    int outputHeight = (int) Math.max((float) inputHeight, (float) inputWidth * targetHeight / targetWidth);
                    Bitmap outputBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
                    WhiteBackgroundCanvas canvas = new WhiteBackgroundCanvas(outputBitmap);
                    // Example: a 4000 by 3000 input with a target of 11 by 8.5 gives max(4000,
                    // 3882) = 4000 wide and max(3000, 3090) = 3090 high. The image is drawn 45
                    // pixels down, leaving equal bands above and below.
                    float dX = ((float) outputWidth - (float) inputWidth) / 2.0F;
                    float dY = ((float) outputHeight - (float) inputHeight) / 2.0F;
                    canvas.drawBitmap(inputBitmap, dX, dY, null);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG output is lossless and Android ignores the quality value for it; the
                    // input bitmap is recycled right after drawing so its pixels are freed before
                    // the file is written.
                    outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    inputBitmap.recycle();
                    String filename = String.valueOf(System.currentTimeMillis()) + ".png";
                    String filepath = FileUtils.getAvailableStorageCacheDir();
                    File outputFile = new File(filepath, filename);
                    CropImageUtils.writeStreamToFile(stream, outputFile);
                    outputBitmap.recycle();
                    stream.close();
                    // The file name is the current time in milliseconds; deleteOnExit only removes
                    // the file when the VM exits normally.
                    outputFile.deleteOnExit();
                    Logger.info("ContentPreprocessor::ProcessingTask", "Storing processed image to " + outputFile.getAbsolutePath());
                    return new PrintFile(outputFile);
                }
            } catch (Exception exc) {
                // Any failure yields null, so buildProcessedResult keeps the original image at
                // that position.
                Logger.error("ContentPreprocessor::ProcessingTask", "Error processing image", exc);
                return null;
            }
        }
    }

    /**
     * A null field means the matching intent extra is left as it was; fit and fill results set
     * only attributes.
     */
    private static class ProcessingResult {
        public final PrintJobSettings attributes;
        public final ArrayList<Uri> uris;
        public final ArrayList<Bundle> metadata;

        ProcessingResult(PrintJobSettings attributes, ArrayList<Uri> uris, ArrayList<Bundle> metadata) {
            this.attributes = attributes;
            this.uris = uris;
            this.metadata = metadata;
        }
    }
}
