/*
 * Fills list-row ImageViews with preview bitmaps loaded off the UI thread. showPreview serves a
 * bitmap from a weakly referenced in-memory map keyed by id, or shows a tour or POI placeholder
 * and queues the request. One low-priority worker thread, started when the first item is queued,
 * drains the queue. For each item it reads a JPEG from a disk cache directory or fetches the image
 * from one of two APIs, stores the result in the map and posts it to the UI thread. Each ImageView
 * keeps at most one pending request, and the worker only paints a view whose tag still equals the
 * requested id.
 */
package de.ellazo.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import de.ellazo.OAApi;
import de.ellazo.SSApi;
import de.ellazo.outdoor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class ListViewPreviewLoader
{
    private static final String TAG = "ListViewPreviewLoader";

    /**
     * Weak references let bitmaps be reclaimed once no view holds them, and showPreview treats a
     * cleared entry as a miss. Every access to this map, from either thread, takes the loader's
     * own lock.
     */
    private HashMap<String, WeakReference<Bitmap>> cache = new HashMap<String, WeakReference<Bitmap>>();

    private File cacheDir;

    /**
     * Shared with the worker thread; queueItem and the worker lock on queue.queueItems to change
     * it or to wait and notify on it.
     */
    private Queue queue;

    private PreviewLoaderThread previewLoaderThread;

    private OAApi api;
    private SSApi ssapi;
    
    /**
     * When true, getBitmap fetches from the event API at 60 by 60 instead of the default API at
     * 120 by 120.
     */
    private boolean forEvents = false;
    
    private Resources resources;

    final int defaultIdPOI = R.drawable.poidefault;
    final int defaultIdTour = R.drawable.tourdefault;

    public ListViewPreviewLoader(Activity activity)
    {
        api = OAApi.instance(activity);
        ssapi = SSApi.instance();
        
        queue = new Queue();

        previewLoaderThread = new PreviewLoaderThread();
        // The thread is only created here. queueItem starts it, so a loader that never queues
        // anything never runs a thread.
        previewLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

        resources = activity.getResources();

        // When external storage is mounted, this is the same directory that ImageLoaderManager
        // uses for its disc cache.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
        } else {
            cacheDir = activity.getCacheDir();
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public ListViewPreviewLoader(Activity activity, boolean forEvents)
    {
        api = OAApi.instance(activity);
        ssapi = SSApi.instance();
        this.forEvents = forEvents;
        
        queue = new Queue();

        previewLoaderThread = new PreviewLoaderThread();
        previewLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

        resources = activity.getResources();

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
        } else {
            cacheDir = activity.getCacheDir();
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * The caller must set the view's tag to the id String first, because the worker casts that tag
     * and compares it before painting. On a cache miss, a null id or a null view is ignored.
     */
    public synchronized void showPreview(String id, ImageView imageView, boolean tour)
    {
        if (cache.containsKey(id)) {
            WeakReference<Bitmap> ref = cache.get(id);
            Bitmap tmp = ref.get();
            if (tmp != null) {
                imageView.setImageBitmap(ref.get());
            } else {
                // The referent was collected, so the stale entry is dropped and the image is
                // reloaded, with the placeholder shown meanwhile.
                cache.remove(id);
                queueItem(id, imageView, tour);
                if (tour) {
                    imageView.setImageResource(defaultIdTour);
                } else {
                    imageView.setImageResource(defaultIdPOI);
                }
            }
        } else {
            if ((imageView != null) && (id != null)) {
                queueItem(id, imageView, tour);
                if (tour) {
                    imageView.setImageResource(defaultIdTour);
                } else {
                    imageView.setImageResource(defaultIdPOI);
                }
            }
        }
    }

    private void queueItem(String id, ImageView imageView, boolean tour)
    {
        QueueItem p = new QueueItem(id, imageView, tour);
        // Older requests for the same view are removed first, so a recycled row only loads its
        // latest id. notifyAll then wakes the worker if it is waiting on an empty queue.
        synchronized (queue.queueItems) {
            queue.removeTasks(imageView);
            queue.queueItems.offer(p);
            queue.queueItems.notifyAll();
        }
        
        // The thread is started only from state NEW. After stopThread has ended it, it is not
        // restarted, and later items just stay queued.
        if (previewLoaderThread.getState() == Thread.State.NEW) {
            previewLoaderThread.start();
        }
    }

    /*
     * Suche zunächst im SD-Cache nach dem Bild. Wenn nicht vorhanden, lade es
     * aus dem Netz.
     */
    private Bitmap getBitmap(String imageId, boolean tour)
    {
        // The file name comes from the raw id alone, so neither the tour flag nor the requested
        // size changes which file is read.
        String filename = "cached-" + imageId;
        File f = new File(cacheDir, filename);
        Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());

        if (bmp == null) {
            if(forEvents)
            {
                bmp = ssapi.receiveBitmapWithIdFromWeb_safe(imageId, 60, 60);
            }
            else
            {
                bmp = api.receiveBitmapWithIdFromWeb_safe(imageId, 120, 120, false);
            }
            // The fetched bitmap is written as JPEG at quality 100 so that the next decodeFile
            // finds it. A write failure is only logged, and the bitmap is still returned.
            if (bmp != null) {
                try {
                    FileOutputStream fos = new FileOutputStream(f);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    fos.write(byteArray);
                    fos.close();
                } catch (IOException e) {
                    Log.e(getClass(), "Error while writing to sdcard");
                }
            }
        }
        // Falls back to the bundled placeholder, so the map and the view still get an image when
        // both disk and network return nothing.
        if (bmp == null) {
            if (tour) {
                bmp = BitmapFactory.decodeResource(resources, R.drawable.tourdefault);
            } else {
                bmp = BitmapFactory.decodeResource(resources, R.drawable.poidefault);
            }
        }
        return bmp;
    }

    private class QueueItem
    {
        public String imageId;
        public ImageView imageView;
        public boolean typeTour;

        public QueueItem(String i, ImageView iv, boolean tour)
        {
            imageId = i;
            imageView = iv;
            typeTour = tour;
        }
    }

    private class Queue
    {
        private LinkedList<QueueItem> queueItems = new LinkedList<QueueItem>();

        /**
         * Removes every item bound to this exact view instance, compared by reference. The caller
         * must hold the queue lock. The index only advances when nothing was removed, because
         * remove shifts the following items down. Example: [A,B,A] for view A removes the item at
         * 0, giving [B,A], skips B, then removes the item at 1, leaving [B].
         */
        public void removeTasks(ImageView imageView)
        {
            int j = 0;
            while (true) {
                if (j >= queueItems.size()) {
                    break;
                }
                try {
                    if (queueItems.get(j).imageView == imageView) {
                        queueItems.remove(j);
                    } else {

                        j++;
                    }
                } catch (Exception e) {
                    break;
                }
            }

        }
    }

    private class PreviewLoaderThread extends Thread
    {
        @Override
        public void run()
        {
            try {
                while (true) {

                    // Waits only while the queue is empty. The size is checked again after waking,
                    // so a wakeup that finds nothing just loops.
                    synchronized (queue.queueItems) {
                        if (queue.queueItems.size() == 0) {
                            queue.queueItems.wait();
                        }
                    }

                    if (queue.queueItems.size() != 0) {
                        final QueueItem queueItem;

                        synchronized (queue.queueItems) {
                            try {
                                queueItem = queue.queueItems.poll();
                            } catch (NoSuchElementException e) {
                                continue;
                            }
                        }
                        // Skips an empty poll and any item without an id.
                        if (queueItem == null)
                            continue;

                        String imageId = queueItem.imageId;

                        if (imageId == null)
                            continue;

                        final Bitmap bmp = getBitmap(imageId, queueItem.typeTour);

                        // Uses the same lock as showPreview and clearCache, so the map is never
                        // changed by both threads at once.
                        synchronized (ListViewPreviewLoader.this) {
                            cache.put(queueItem.imageId, new WeakReference<Bitmap>(bmp));
                        }

                        // Row views get recycled, so the bitmap is only painted if the view's tag
                        // still names this id. The tag must be a String, and the view's context
                        // must be an Activity so the work can be posted to the UI thread.
                        if (((String)(queueItem.imageView.getTag())).equals(queueItem.imageId)) {
                            Activity a = (Activity) queueItem.imageView.getContext();
                            a.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (bmp != null) {
                                        queueItem.imageView.setImageBitmap(bmp);
                                    } else {
                                        if (queueItem.typeTour) {
                                            queueItem.imageView.setImageResource(defaultIdTour);
                                        } else {
                                            queueItem.imageView.setImageResource(defaultIdPOI);
                                        }
                                    }
                                }
                            });
                        }
                    }

                    // An interrupt from stopThread ends the loop here, or through
                    // InterruptedException while waiting.
                    if (Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
            }
        }
    }

    public void stopThread()
    {
        previewLoaderThread.interrupt();
    }

    /**
     * Deletes every file listed in cacheDir, not only the "cached-" previews this class writes.
     */
    public void deleteSDCache()
    {
        File[] files = cacheDir.listFiles();
        for (File f : files) {
            f.delete();
        }
    }

    /**
     * Empties only the in-memory map. Files on disk and requests still in the queue stay.
     */
    public synchronized void clearCache()
    {
        cache.clear();
    }

}
