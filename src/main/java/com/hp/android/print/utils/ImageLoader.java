package com.hp.android.print.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.gallery.GalleryImageUtils;
import com.hp.eprint.ppl.client.ServiceClient;
import com.hp.eprint.ppl.client.servicerequest.GraphicRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Image loader class to asynchronously download images.
 * <br/><br/>
 * This class determines whether to load an image from the cache (which also holds some local drawables)
 * or from the network.
 * Handles putting and checking of cache for the bitmaps.
 */
public class ImageLoader
{
    private static String logTag = ImageLoader.class.getName();

    /**
     * Created lazily by the synchronized getInstance; after that it holds the application context,
     * so it never keeps an activity alive.
     */
    private static volatile ImageLoader instance;
    private File cacheDir;
    private Context context;
    private Executor executor;

    /**
     * Keyed by the PPL request key, the URL, or a drawable resource id as a decimal string.
     * Entries are never evicted, and both the worker thread and the UI thread touch this map while
     * holding its lock.
     */
    private HashMap<String, Bitmap> bitmapCache;
    /**
     * Keyed by ImageView, so each view has at most one live task. A newer request replaces the
     * entry and cancels the older task.
     */
    private HashMap<Object, BitmapDisplayTask> pendingTasks;

    private ImageLoader(Context context)
    {
        Logger.info(logTag, "::ImageLoader");

        // A single worker thread means downloads and decodes run one at a time, in the order they
        // were queued.
        executor = Executors.newSingleThreadExecutor();
        bitmapCache = new HashMap<String, Bitmap>();
        pendingTasks = new HashMap<Object, BitmapDisplayTask>();
        this.context = context;

        cacheDir = context.getCacheDir();

        if (!cacheDir.exists())
        {
            cacheDir.mkdirs();
        }

        // Has to run after bitmapCache is created, because it fills that map.
        loadLocalImages();
    }

    /**
     * Class to perform background processing on the bitmap.
     */
    private class BitmapDisplayTask extends AsyncTask
    {
        private OperationContainer operation;

        public BitmapDisplayTask(OperationContainer operation)
        {
            this.operation = operation;
        }

        /**
         * Load the bitmap.
         *
         * @param params Params.
         * @return Bitmap.
         */
        protected Bitmap loadInBackground(Object... params)
        {
            // Runs on the executor thread. Cache writes here hold the map's lock, as does
            // displayImage reading the same map on the UI thread.
            Bitmap bitmap = null;

            /**
             * Call the method that determines whether to get the bitmap from the cache folder or the network.
             */
            bitmap = loadBitmap(operation);

            if (bitmap != null)
            {
                // The key has to match the one loadBitmap uses, or the in-memory and on-disk
                // entries for an image drift apart.
                String key = null;

                // If the operation PPL request is set, then use the key from
                // the PPL request as the key, else use the URL provided as the key.
                if (operation.pplRequest != null)
                {
                    key = operation.pplRequest.getKey();
                }
                else
                {
                    key = operation.url;
                }

                Logger.info(logTag, "Queue item: , " + key + operation.useCache );

                if (operation.useCache)
                {
                    // Add the bitmap to the cache.
                    synchronized (bitmapCache)
                    {
                        bitmapCache.put(key, bitmap);
                    }
                }
            }

            return bitmap;
        }

        /**
         * Runs on the UI thread, and only for tasks that were not cancelled, so a replaced request
         * never reaches its view. A null bitmap leaves the view and its pending entry as they
         * were.
         */
        protected void displayBitmap(Bitmap bitmap)
        {
            Logger.info(logTag, "::BitmapDisplayer:run");

            if (bitmap != null)
            {
                // Wrap the bitmap in a drawable, and add it to the drawable list for the imageview.
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                // Appends to the caller's list, so the loaded image becomes the top layer over any
                // drawables already in it.
                operation.drawables.add(bitmapDrawable);

                // Display the image for the imageview.
                setImageView(operation.imageView, operation.drawables);

                if (pendingTasks.containsKey(operation.imageView))
                {
                    pendingTasks.remove(operation.imageView);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Object bitmap)
        {
            displayBitmap((Bitmap)bitmap);
        }
    }

    /**
     * Container to hold the parameters for an Asynchronous operation.
     */
    private class OperationContainer
    {
        protected GraphicRequest pplRequest;
        protected String url;
        protected ImageView imageView;
        protected List<Drawable> drawables;
        protected boolean useCache;

        public OperationContainer(String url, ImageView imageView, List<Drawable> drawables, boolean useCache)
        {
            Logger.info(logTag, "::OperationContainer");

            this.url = url;
            this.imageView = imageView;
            this.drawables = drawables;
            this.useCache = useCache;
        }

        @Override
        /**
         * Check if the URLs of two OperationContainers are equal.
         */
        public boolean equals(Object obj)
        {
            Logger.info(logTag, "::OperationContainer:equals");

            // Compares only the url. It throws ClassCastException for other types and
            // NullPointerException when this url is null. hashCode is not overridden to match.
            return obj == null ? false : ((OperationContainer)obj).url.equals(this.url);
        }

        @Override
        /**
         * Get a versatile string representation of the object.
         * Might be useful for debugging.
         */
        public String toString()
        {
            return "{ " + this.url.toString() + ", " + this.useCache + " }";
        }
    }

    /**
     * Load the bitmap for the given operation.
     * Uses the file in the cache folder if there is one; otherwise downloads the image,
     * through PPL if a PPL request is set, else from the URL, and stores it in the cache folder.
     * @param operation Information to load the bitmap with.
     * @return Returns the bitmap that matches the given URL info.
     */
    private Bitmap loadBitmap(OperationContainer operation)
    {
        Logger.info(logTag, "::getBitmap: " + operation);

        Bitmap bitmap = null;

        String key = null;

        if(operation.pplRequest != null)
        {
            key = operation.pplRequest.getKey();
        }
        else
        {
            key = operation.url;
        }

        // The file name is the key's String.hashCode in decimal, for example "-1234567". Two keys
        // with the same hash share one cache file, and whichever is written first is the one that
        // gets read.
        String filename = String.valueOf(key.hashCode());

        File bitmapFile = new File(cacheDir, filename);

        // A readable file here is treated as a cache hit. Files never expire, so changed remote
        // content is not fetched again.
        bitmap = this.decodeFile(bitmapFile);

        // If bitmap is not null, then it is already in the cache.
        if (bitmap != null)
        {
            Logger.info(logTag, "Bitmap file found in cache folder: " + key);
        }
        else
        {
            Logger.info(logTag, "Downloading bitmap: " + key);

            try
            {
                if (operation.pplRequest != null)
                {
                    Logger.info(logTag, "Downloading PPL image");

                    byte[] bytes = null;

                    // Get the image from PPL.
                    ServiceClient client = new ServiceClient(EprintAccounts.getAccountStore(context));

                    /**
                     * Download the image using the PPL request info.
                     */
                    bytes = client.downloadDocument(operation.pplRequest);

                    if (bytes != null)
                    {
                        // The stream is not closed if write throws; the outer catch only logs it.
                        OutputStream outputStream = new FileOutputStream(bitmapFile);
                        outputStream.write(bytes);
                        outputStream.close();

                        // Decodes from the written file rather than the byte array, so the result
                        // gets the same downsampling as a cache hit.
                        bitmap = this.decodeFile(bitmapFile);
                    }
                }
                else
                {
                    Logger.info(logTag, "Downloading Local image");
                    // Fetch local file image from url value

                    byte[] bytes = FileUtils.readAllBytes(new URL(key).openStream());

                    // Handle data
                    if (bytes != null)
                    {
                        OutputStream outputStream = new FileOutputStream(bitmapFile);

                        try
                        {
                            outputStream.write(bytes);
                            // The finally block closes the stream after decodeFile has already
                            // read the file, and that read depends on the unflushed write reaching
                            // disk.
                            return decodeFile(bitmapFile);
                        }
                        catch (Exception e)
                        {
                            Logger.warning(logTag, "Exception while writing data or decoding image", e);
                        }
                        finally
                        {
                            outputStream.close();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Logger.error(logTag, "Exception while loading bitmap", e);
            }
        }

        return bitmap;
    }

    /**
     * Get a bitmap from the given file path.
     */
    private Bitmap decodeFile(File file)
    {
        Logger.info(logTag, "::decodeFile");
        // Decode the original image file's size.
        Bitmap bitmap = null;

        try
        {
            BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
            // The first pass reads only the dimensions; no pixel memory is allocated.
            bitmapOption.inJustDecodeBounds = true;

            // If the file cannot be decoded, outWidth and outHeight are -1, so the loop does not
            // run and the sample size stays 1.
            BitmapFactory.decodeStream(new FileInputStream(file), null, bitmapOption);

            int originalWidth = bitmapOption.outWidth;
            int originalHeight = bitmapOption.outHeight;

            // This doubles per halving, so it is a power of two. For 1000x800: 500x400,
            // 250x200, 125x100 gives three halvings, then 62 < 70 stops it, so inSampleSize = 8.
            // BitmapFactory rounds inSampleSize down to a power of two, so a value of 3 acts as 2.
            int screenScale = 1;

            // Raise the sample size while both halved sides stay at least 70 pixels.
            while (originalWidth / 2 >= 70 && originalHeight / 2 >= 70)
            {
                originalWidth /= 2;
                originalHeight /= 2;
                screenScale *= 2;
            }

            BitmapFactory.Options bitmapOption2 = new BitmapFactory.Options();
            bitmapOption2.inSampleSize = screenScale;

            // Neither FileInputStream is closed here. A missing file is caught only as
            // FileNotFoundException; other errors propagate to the caller.
            bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, bitmapOption2);
        }
        catch (FileNotFoundException e)
        {
            Logger.error(logTag, "File not found when deconding: " + file.getAbsolutePath());
        }

        return bitmap;
    }

    /**
     * Get the instance of the image loader.
     * Needed since this class is Singleton.
     * @return The image loader instance.
     */
    public static synchronized ImageLoader getInstance()
    {
        Logger.info(logTag, "::getInstance");

        if (instance == null)
        {
            // Uses the application context, so the instance can outlive any single activity.
            instance = new ImageLoader(EprintApplication.getAppContext());
        }

        return instance;
    }

    private void setImageView(ImageView imageView, List<Drawable> drawables)
    {
        Logger.info(logTag, "::setImageView");

        // If there are bitmaps in the drawable list then set them.
        if (drawables != null && drawables.size() > 0)
        {
            // Multiple drawables can be set, if which case they will be layers.
            LayerDrawable listDrawable = new LayerDrawable(drawables.toArray(new Drawable[drawables.size()]));

            imageView.setImageDrawable(listDrawable);
        }
    }

    private void queueOperation(String url, ImageView imageView, List<Drawable> drawables, boolean useCache)
    {
        Logger.info(logTag, "::queueOperation");

        OperationContainer operation = new OperationContainer(url, imageView, drawables, useCache);

        // If the a request was made for a different image for the same imageview, then
        // cancel that task.
        if (pendingTasks.containsKey(imageView))
        {
            // cancel only marks the task; a running download still finishes and can still write
            // the caches. onPostExecute is skipped for a cancelled task.
            pendingTasks.get(imageView).cancel(true);
        }

        BitmapDisplayTask imageLoader = new BitmapDisplayTask(operation);
        pendingTasks.put(imageView, imageLoader);

        // Run the task on the loader's single-thread executor.
        imageLoader.executeOnExecutor(executor);
    }

    /**
     * Loads the cache with some of the built in drawables.
     */
    private void loadLocalImages()
    {
        Logger.info(logTag, "::loadLocalImages");

        List<Integer> localImages = new ArrayList<Integer>();
        // This list can accommodate other local images as well like default images etc.
        localImages.add(R.drawable.notification_icon);
        localImages.add(R.drawable.list_icon);
        localImages.add(R.drawable.services_all);
        localImages.add(R.drawable.ic_printers);
        localImages.add(R.drawable.printer_no_image);

        for(int image : localImages)
        {
            Drawable imageDrawable = ContextCompat.getDrawable(context, image);
            // Each of these resources must decode to a BitmapDrawable, or this cast throws inside
            // the singleton's constructor.
            bitmapCache.put(Integer.toString(image), ((BitmapDrawable)imageDrawable).getBitmap());
        }
    }

    public void displayImage(String url, ImageView imageView)
    {
        Logger.info(logTag, "::displayImage:1: " + url);

        displayImage(url, imageView, null, true);
    }

    public void displayImage(String url, ImageView imageView, List<Drawable> drawables)
    {
        Logger.info(logTag, "::displayImage:2: " + url);

        displayImage(url, imageView, drawables, true);
    }

    public void displayImage(String url, ImageView imageView, List<Drawable> drawables, boolean useCache)
    {
        Logger.info(logTag, "::displayImage:3: " + url);

        // A fresh list per call; a caller-supplied list is changed in place.
        if(drawables == null)
        {
            Logger.info(logTag, "Creating image list");

            drawables = new ArrayList<Drawable>();
        }

        if (GalleryImageUtils.isTablet())
        {
            int size = (int) GalleryImageUtils.dpToPx(32.0F);
            imageView.getLayoutParams().height = size;
            imageView.getLayoutParams().width = size;
        }

        // If the cache has the image corresponding to the URL and the caller is wishing for us
        // to look for the image in the cache, do so.
        Bitmap cachedBitmap = null;

        if (useCache)
        {
            synchronized (bitmapCache)
            {
                cachedBitmap = bitmapCache.get(url);
            }
        }

        if (cachedBitmap != null)
        {
            Logger.info(logTag, "Loading cached image");

            // An older request for this imageview must not overwrite the cached image later.
            if (pendingTasks.containsKey(imageView))
            {
                pendingTasks.get(imageView).cancel(true);
                pendingTasks.remove(imageView);
            }

            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), cachedBitmap);
            drawables.add(bitmapDrawable);

            setImageView(imageView, drawables);
        }
        else
        {
            Logger.info(logTag, "Queueing new image request");

            queueOperation(url, imageView, drawables, useCache);
            // Shows any caller-supplied layers straight away; the downloaded image is added on top
            // when the task finishes.
            setImageView(imageView, drawables);
        }
    }
}
