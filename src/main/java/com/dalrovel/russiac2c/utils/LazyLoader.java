/*
 * Loads images by URL into optional ImageViews and listeners through three tiers: a soft-reference
 * memory map, a directory of files named by the URL's hash, and an HTTP download. displayImage
 * tags the view, checks memory on the caller's thread, and otherwise queues an ImageLoader on a
 * two-thread pool. The loader tries the file cache, then downloads and saves the image, and ends
 * in setImageBitmap. That method posts to the view's Activity only if the view's tag still matches
 * the URL. LazyListener hooks can supply or store bitmaps in place of the file cache. init must
 * set the directory before any load reaches the file cache.
 */
package com.dalrovel.russiac2c.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class LazyLoader {

    public static final String TAG = "LazyLoader";

    protected String fileCacheDir;
    /**
     * At most two downloads or file reads run at once; further ImageLoaders wait in the pool's
     * queue.
     */
    protected ExecutorService executorService = Executors.newFixedThreadPool(2);
    /**
     * Keys are the decimal hashCode strings of URLs, the same names used for cache files, and
     * access is synchronized because pool threads write while callers read.
     */
    protected Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    /**
     * Target dimensions passed to downloadImage to pick a subsampling factor; null means decode at
     * full size.
     */
    public static class Size {

        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Every hook is a no-op by default, so subclasses override only the ones they need.
     */
    public static abstract class LazyListener {

        public void load(Bitmap b) {
        }

        public void error(Exception e) {
        }

        /**
         * A non-null return replaces the default JPEG file write, and the returned bitmap is the
         * one cached and displayed.
         */
        public Bitmap saveBitmap(String hash, Bitmap b) {
            return null;
        }

        /**
         * A non-null return is used in place of reading the file cache directory.
         */
        public Bitmap getFromFileCache(String hash) {
            return null;
        }
    }

    /**
     * The stored path gets a trailing slash because file paths are later built by plain
     * concatenation with the hash.
     */
    public void init(String fileCacheDir) {
        this.fileCacheDir = fileCacheDir + "/";
        File f = new File(fileCacheDir);
        if (!f.isDirectory())
            f.mkdirs();
    }

    /**
     * A hit can still return null when the garbage collector has cleared the soft reference, which
     * sends the load on to the file cache or network.
     */
    protected Bitmap getFromCache(final String id) {
        Bitmap b = null;
        if (cache.containsKey(id)) {
            SoftReference<Bitmap> ref = cache.get(id);
            if (ref != null) {
                b = ref.get();
            }
        }
        return b;
    }

    public void putToCache(String id, Bitmap b) {
        cache.put(id, new SoftReference<Bitmap>(b));
    }

    public void clearCache() {
        cache.clear();
    }

    /**
     * Runs on a pool thread, and a hit from either the listener or the file is also put into the
     * memory cache.
     */
    protected Bitmap getFromFileCache(final String hash, LazyListener listener) {
        Bitmap b;
        if (listener != null) {
            b = listener.getFromFileCache(hash);
            if (b != null) {
                putToCache(hash, b);
                return b;
            }
        }
        File f = new File(fileCacheDir + hash);
        if (f.isFile()) {
            b = BitmapFactory.decodeFile(f.getAbsolutePath());
            putToCache(hash, b);
        } else {
            b = null;
        }
        return b;
    }

    /**
     * Returns the bitmap that was cached, which the caller must use from then on, since a listener
     * may return a different one.
     */
    protected Bitmap saveFile(final String hash, final Bitmap b, LazyListener listener) throws IOException {
        if (listener != null) {
            Bitmap bitmap = listener.saveBitmap(hash, b);
            if (bitmap != null) {
                putToCache(hash, bitmap);
                return bitmap;
            }
        }
        File f = new File(fileCacheDir + hash);
        FileOutputStream fos = new FileOutputStream(f);
        // JPEG at quality 85, whatever format the download had.
        b.compress(Bitmap.CompressFormat.JPEG, 85, fos);
        fos.close();
        putToCache(hash, b);
        return b;
    }

    public void displayImage(final String url, final ImageView imageView, final LazyListener listener) {
        displayImage(url, imageView, listener, null);
    }

    /**
     * An empty or null URL reports error(null) and returns before the view is touched.
     */
    public void displayImage(final String url, final ImageView imageView, final LazyListener listener, Size size) {
        if (url == null || url.equals("")) {
            if (listener != null)
                listener.error(null);
            return;
        }

        if (imageView != null) {
            // The tag records which URL this view currently wants, so that an older load that
            // finishes late for a reused view is dropped in setImageBitmap.
            imageView.setTag(url);
            imageView.setImageDrawable(null);
        }

        // A URL such as one hashing to -42 gives the key and file name "-42".
        final String hash = String.valueOf(url.hashCode());

        Bitmap b = getFromCache(hash);

        if (b != null) {
            // A memory hit is applied at once on the caller's thread, so uiThread is false.
            setImageBitmap(false, imageView, b, url, listener);
        } else {
            ImageLoader loader = new ImageLoader(url, hash, imageView, listener, size);
            executorService.execute(loader);
        }
    }

    public void displayImage(final String url, final ImageView imageView) {
        displayImage(url, imageView, null);
    }

    public void getImage(String url, final LazyListener listener, Size size) {
        displayImage(url, null, listener, size);
    }

    /**
     * load is called on whatever thread calls this, which for queued loads is a pool thread. The
     * view update then goes through Activity.runOnUiThread, so the view's context must be an
     * Activity.
     */
    protected void setImageBitmap(boolean uiThread, final ImageView view, final Bitmap b, final String url, final LazyListener listener) {
        if (b != null) {
            if (listener != null)
                listener.load(b);

            if (view != null && view.getTag().equals(url)) {
                if (uiThread) {
                    Activity activity = (Activity) view.getContext();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            view.setImageBitmap(b);
                        }
                    });
                } else {
                    view.setImageBitmap(b);
                }
            }
        } else {
            if (listener != null)
                listener.error(null);
        }
    }

    /**
     * Picks the smaller of the rounded height and width ratios. A 2000x1000 image requested at
     * 500x500 gives round(1000/500)=2 and round(2000/500)=4, so 2. An image within both limits
     * gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Both requests use 30-second connect and read timeouts and follow redirects; a stream that
     * BitmapFactory cannot decode yields null.
     */
    protected Bitmap downloadImage(String iUrl, Size size) throws IOException {
        Log.i(TAG, "download image " + iUrl);
        URL imageUrl = new URL(iUrl);
        HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        InputStream is = conn.getInputStream();

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPurgeable = true;

        if (size != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            decodeOptions.inSampleSize = calculateInSampleSize(options, size.width, size.height);
            // the bounds pass consumed the stream, so the image is fetched again
            conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            is = conn.getInputStream();
        }
        Bitmap b = BitmapFactory.decodeStream(is, null, decodeOptions);
        is.close();
        return b;
    }

    /**
     * One queued request that holds everything needed to resolve and deliver a single image.
     */
    class ImageLoader implements Runnable {

        String url;
        String hash;
        ImageView view;
        LazyListener listener;
        Size size;
        Bitmap b = null;

        ImageLoader(String url, String hash, ImageView view, LazyListener listener, Size size) {
            this.url = url;
            this.hash = hash;
            this.view = view;
            this.listener = listener;
            this.size = size;
        }

        /**
         * Order matters: file cache first, download only on a miss, then saveFile so the file and
         * memory caches are filled before display.
         */
        public void run() {
            try {
                b = getFromFileCache(hash, listener);
                if (b == null) {
                    b = downloadImage(url, size);
                    if (b == null) {
                        if (listener != null)
                            listener.error(null);
                        return;
                    }
                    b = saveFile(hash, b, listener);
                }
            } catch (Exception e) {
                Log.i(TAG, url + " " + e.getMessage());
                if (listener != null)
                    listener.error(e);
            }
            // Reached after a file or cache hit, a save, or a caught exception; a null b here
            // reports error(null) to the listener.
            setImageBitmap(true, view, b, url, listener);
        }

    }

    public void close() {
    }

    private static LazyLoader instance;

    /**
     * Lazily creates one shared loader; callers still call init on it to set the cache directory.
     */
    public static LazyLoader getInstance() {
        if (instance == null)
            instance = new LazyLoader();
        return instance;
    }

    /**
     * Adds to the tail of the deque and also takes from the tail, so the newest element comes out
     * first.
     */
    public final class BlockingLifoQueue<T> implements BlockingQueue<T> {

        private final BlockingDeque<T> deque = new LinkedBlockingDeque<T>();

        @Override
        public boolean add(final T e) {
            deque.addLast(e);
            return true;
        }

        @Override
        public boolean contains(final Object o) {
            return deque.contains(o);
        }

        @Override
        public int drainTo(final Collection<? super T> c) {
            return deque.drainTo(c);
        }

        @Override
        public int drainTo(final Collection<? super T> c, final int maxElements) {
            return deque.drainTo(c, maxElements);
        }

        @Override
        public boolean offer(final T e) {
            return deque.offerLast(e);
        }

        @Override
        public boolean offer(final T e, final long timeout, final TimeUnit unit) throws InterruptedException {
            return deque.offerLast(e, timeout, unit);
        }

        @Override
        public T poll(final long timeout, final TimeUnit unit) throws InterruptedException {
            return deque.pollLast(timeout, unit);
        }

        @Override
        public void put(final T e) throws InterruptedException {
            deque.putLast(e);
        }

        @Override
        public int remainingCapacity() {
            return deque.remainingCapacity();
        }

        @Override
        public boolean remove(final Object o) {
            return deque.remove(o);
        }

        @Override
        public T take() throws InterruptedException {
            return deque.takeLast();
        }

        @Override
        public T element() {
            if (deque.isEmpty())
                throw new NoSuchElementException("empty stack");
            else
                return deque.peekLast();
        }

        @Override
        public T peek() {
            return deque.peekLast();
        }

        @Override
        public T poll() {
            return deque.pollLast();
        }

        @Override
        public T remove() {
            if (deque.isEmpty())
                throw new NoSuchElementException("empty stack");
            else
                return deque.pollLast();
        }

        @Override
        public boolean addAll(final Collection<? extends T> c) {
            for (T e : c) {
                deque.add(e);
            }
            return true;
        }

        @Override
        public void clear() {
            deque.clear();
        }

        @Override
        public boolean containsAll(final Collection<?> c) {
            return deque.containsAll(c);
        }

        @Override
        public boolean isEmpty() {
            return deque.isEmpty();
        }

        @Override
        public Iterator<T> iterator() {
            // Descending order makes iteration match removal order, newest first.
            return deque.descendingIterator();
        }

        @Override
        public boolean removeAll(final Collection<?> c) {
            return deque.removeAll(c);
        }

        @Override
        public boolean retainAll(final Collection<?> c) {
            return deque.retainAll(c);
        }

        @Override
        public int size() {
            return deque.size();
        }

        @Override
        public Object[] toArray() {
            return deque.toArray();
        }

        @Override
        public <T> T[] toArray(final T[] a) {
            return deque.toArray(a);
        }
    }


}
