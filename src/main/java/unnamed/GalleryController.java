/*
 * Keeps a stack of gallery screens and two image caches for the collection on top: scaled
 * thumbnails in thumbnailCache and full images in fullImages, both keyed by entry index, plus
 * failedKeys for indices that could not be loaded. push and pop move through the stack and empty
 * all three tables, because indices refer to one collection only; the first push of a stack starts
 * a PumpThread with this controller. updateCache either rebuilds the caches outward from the
 * selected index or, when the selection moved, swaps one slot per cache using computeSlots and
 * replaceCachedImage. Stack changes and cache work share the lock object, while setSelectedIndex
 * and wakeWorker notify threads waiting on the controller itself.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * @class - unnamed.GalleryController
 * this class is the interface between the UI and the Images downloaded
 */
public final class GalleryController {
    /**
     * Created lazily and set back to null when the last collection is popped or on reset, so the
     * next getInstance builds a fresh controller and rereads the limits from Settings.
     */
    protected static GalleryController instance;
    /**Index of the top of the stack*/    private static int stackIndex = -1;
    //Flag indicating an image order change
    protected boolean dirty = false;
    //Flag indicating an image processing (download/caching)
    protected boolean ready = true;
    //Flag indicating an image selection
    protected int selectedIndex = -1;
    /**
     * Stack of open gallery screens; stackIndex is its top, and the two change together in push,
     * pop and reset.
     */
    private Vector history = new Vector();
    /**
     * The screen that was current before the last push; setSelectedIndex treats a previous that
     * differs from current as a reason to notify even when the index is unchanged.
     */
    private GalleryScreen previous;
    private GalleryScreen current;
    //screen from which the gallery was opened
    private BaseScreen screen;
    //largest image size allowed in memory
    private static long maxImageMemory = 1000L;
    //thumbnails and image cache
    private Hashtable fullImages;
    private Hashtable thumbnailCache;
    private Hashtable failedKeys;
    //maximum number of images to keep in memory
    private int maxThumbs = 10;
    private int maxImages = 4;
    private boolean changed = false;
    /**
     * Selection at the last updateCache run, -1 until the first; computeSlots compares it with the
     * new selection to choose the direction of movement.
     */
    private int lastIndex;
    /**
     * Guards the stack and the caches between the UI calls and the cache filling in updateCache.
     */
    private Object lock = new Object();
    /**
     * Checked by updateCache: when it rises above the value read at the start of a rebuild, the
     * rebuild stops. push sets it to 0 for a new stack.
     */
    private int generation;
    private boolean busy = false;
    private boolean active = false;
    
    //GalleryController constructor
    private GalleryController() {
        fullImages = new Hashtable();
        thumbnailCache = new Hashtable();
        failedKeys = new Hashtable();
        history = new Vector();
        Settings config = Settings.getInstance();
        // maxImageMemory is static, so each new controller overwrites it for the static
        // updateCache as well; an image whose declared size exceeds it is never cached.
        maxImageMemory = config.getLong("MaxMemoryAllocationForImage", 150000L);
        maxThumbs = config.getInt("MaxCachedThumbsNumber", 10);
        maxImages = config.getInt("MaxCachedImagesNumber", 4);
        previous = null;
        lastIndex = -1;
    }
    
    /**
     * static method which provides a singleton access to the GalleryController
     * @return instance - GalleryController instance
     */
    public static GalleryController getInstance() {
        if (instance == null)
            instance = new GalleryController();
        return instance;
    }
    
    /**
     * Method entering the gallery collection specified
     * @param gallery
     */
    public final void push(GalleryScreen gallery) {
        changed = true;
        //create a new entry in the stack
        synchronized (lock){
            selectedIndex = -1;
            active = true;
            history.addElement(gallery);
            previous = current;
            current = gallery;
            //clear the cache
            fullImages.clear();
            thumbnailCache.clear();
            failedKeys.clear();
            Runtime.getRuntime().gc();
            stackIndex++;
        }
        // Only the first push of a stack resets the generation, marks the controller not ready and
        // starts a PumpThread; deeper pushes reuse that thread.
        if (stackIndex == 0) {
            generation = 0;
            ready = false;
            new PumpThread(this).start();
        }
        //change the current navigator screen
        AppContext.setScreen(gallery.screenId, gallery);
        AppContext.getInstance().refresh();
    }
    
    /**
     * Method leaving the current gallery collection
     */
    public final void pop() {
        changed = true;
        synchronized(lock){
            //clear the cache
            fullImages.clear();
            thumbnailCache.clear();
            failedKeys.clear();
            //reset the stack
            if (history.elementAt(stackIndex) == previous)
                previous = null;
            if (history.elementAt(stackIndex) == current)
                current = null;
            history.removeElementAt(stackIndex);
            previous = current;
            Runtime.getRuntime().gc();
            stackIndex--;
        }
        // An empty stack ends the gallery. The opening screen is removed from the navigator,
        // waiting threads are woken through wakeWorker, and the singleton and GalleryScreen.shared
        // are dropped, so the next getInstance builds a fresh controller.
        if (stackIndex < 0) {
            active = false;
            if(screen instanceof ConversationScreen)
                ((ConversationScreen)screen).setPendingRefresh(false);
            AppContext.getInstance().removeScreen(screen.screenId);
            AppContext.getInstance().refresh();
            wakeWorker();
            instance = null;
            GalleryScreen.shared = null;
            System.gc();
            return;
        }
        //if entries remain on the stack
        dirty = true;
        current = (GalleryScreen) history.elementAt(stackIndex);
        AppContext.getInstance().removeScreen(current.screenId);
        AppContext.getInstance().refresh();
        //inform the downloader
        try {
            // Wakes threads waiting on the controller monitor so they see the new top collection.
            synchronized (instance) { instance.notifyAll(); }
        } catch (Exception error) {
            try {
                notify();
            } catch (Exception ex) { }
        }
        // Asks the current screen to reload and marks it dirty, so it redraws from the emptied
        // caches.
        refreshCache();
    }
    
    /**
     * Computes the cache slot to drop and the index to load when the
     * selection moves from lastIndex to currentIndex
     */
    private int[] computeSlots(int size, int lastIndex, int currentIndex) {
        int forw = 0;
        int rew = 0;
        int need[] = new int[] {forw, rew};
        int max = current.getEntries().size();
        // Movement counts as forward when the index grew, except for a jump from 0 to the last
        // index, which is a backward wrap; a jump from the last index to 0 is a forward wrap.
        boolean down = (lastIndex < currentIndex) && !(currentIndex == max - 1 && lastIndex == 0) || lastIndex == max - 1 && currentIndex == 0;
        // Example with size 4 of 10 entries, moving from 3 to 4: the cache held 3, 2, 4 and 1 (the
        // order updateCache fills), forw is -3 and rew is 1, so index 1 is dropped and 5 loaded,
        // leaving 2 to 5 around 4. Moving back from 4 to 3 gives forw 2 and rew -2, so 5 is
        // dropped and 1 loaded.
        if (size % 2 == 0)
            if (down) {
                forw = forw - (size / 2 + 1);
                rew = rew + (size / 2 - 1);
            } else {
                forw = forw + size / 2;
                rew = rew - size / 2;
            }
        else if (down) {
            forw = forw - (size + 1) / 2;
            rew = rew + ((size + 1) / 2 - 1);
        } else {
            forw = forw + (size + 1) / 2;
            rew = rew - ((size + 1) / 2 - 1);
        }
        need[0] = forw + currentIndex;
        need[1] = rew + currentIndex;
        // Results outside 0 to max-1 wrap once around the collection; with 10 entries, -1 becomes
        // 9 and 10 becomes 0.
        need[0] = need[0] < 0 ? max + need[0] : need[0] >= max ? need[0] - max : need[0];
        need[1] = need[1] < 0 ? max + need[1] : need[1] >= max ? need[1] - max : need[1];
        return need;
    }
    
    /**
     * Removes dropIndex from the cache and loads loadIndex into it. Indices already in
     * failedKeys are skipped. A missing or oversized image is added to failedKeys, so it is not
     * tried again until the collection changes.
     */
    private void replaceCachedImage(Hashtable cache, int dropIndex, int loadIndex, boolean thumb) {
        cache.remove(new Integer(dropIndex));
        Integer key = new Integer(loadIndex);
        if (!failedKeys.containsKey(key)) {
            try {
                Object nextImageInfo[] = (Object[]) current.getEntries().elementAt(loadIndex);
                Image image = StyleManager.loadResourceImage(current.getFolder(), (String) nextImageInfo[0], false);
                // Slot 1 of an entry holds the image's declared size, read as text and parsed; a
                // value that does not parse throws and is logged by the catch below.
                long size = Long.parseLong(String.valueOf(nextImageInfo[1]));
                if (image != null && size <= maxImageMemory) {
                    // The thumbnail cache stores the scaled copy, and the full-image cache stores
                    // the image as loaded.
                    if (thumb)
                        image = GalleryScreen.createThumbnail(image);
                    cache.put(new Integer(loadIndex), image);
                } else
                    failedKeys.put(key, key);
                System.gc();
            } catch (Throwable ex) {
                Log.logException(this, ex, "exception while replacing cached images");
            } finally {
                System.gc();
            }
        }
    }
    
    /**
     * Sets ready and dirty and wakes threads waiting on the controller; pop and reset call it
     * while instance is still set.
     */
    private synchronized void wakeWorker() {
        ready = true;
        dirty = true;
        instance.notifyAll();
    }
    
    public final Vector loadEntries(String folder) {
        // readResourceVectors gives two vectors: the second, when present, is handed to
        // current.updateEntries, and the first is returned to the caller.
        Vector result[] = StyleManager.readResourceVectors(folder);
        if (result[1] != null)
            current.updateEntries(result[1]);
        return result[0];
    }
    
    public final int getCount() {
        if (current.getEntries() != null)
            return current.getEntries().size();
        return 0;
    }
    
    public final Object[] getItem(int index) {
        return (Object[]) current.getEntries().elementAt(index);
    }
    
    public final boolean isAvailable(Integer key) {
        return !failedKeys.containsKey(key);
    }
    
    public final Image getThumbnail(Integer index) {
        return (Image) thumbnailCache.get(index);
    }
    
    public final Image getImage(Integer index) {
        // A cached full image is returned as it is. Otherwise the image is loaded directly without
        // being stored, but only if its declared size fits maxImageMemory and the free memory
        // minus a 10240-byte margin; in any other case a garbage collection is requested and null
        // is returned.
        Image image = (Image) fullImages.get(index);
        if (image == null)
            try {
                Object nextImageInfo[] = (Object[]) current.getEntries().elementAt(index.intValue());
                long size = Long.parseLong(String.valueOf(nextImageInfo[1]));
                long free = Runtime.getRuntime().freeMemory() - 10240L;
                // Example: a size of 120000 against a limit of 150000, with 100000 bytes free,
                // leaves a margin-adjusted 89760, less than the size, so null is returned.
                if (size <= maxImageMemory && free >= size)
                    image = StyleManager.loadResourceImage(current.getFolder(), (String) nextImageInfo[0], false);
                else
                    Runtime.getRuntime().gc();
            } catch (Throwable ex) {
                System.out.println("ERROR GalleryController.getImage Throwable");
            }
        return image;
    }
    
    private void refreshCache() {
        current.reload();
        current.setDirty(true);
    }
    
    public final synchronized void setSelectedIndex(int index) {
        // The notify also happens for an unchanged or negative index when previous is set and
        // differs from current, as right after a push onto a non-empty stack.
        if (index >= 0 && selectedIndex != index || previous != null && !(previous.equals(current))) {
            dirty = true;
            selectedIndex = index;
            notifyAll();
        }
    }
    //export the screen name in which the gallery is called
    
    public final void setScreen(Displayable2 page) {
        screen = (BaseScreen) page;
    }
    
    public final void clearCollection() {
        GalleryScreen.clearCollection();
    }
    //check the gallery is still active
    
    public final boolean isActive() {
        return active;
    }
    
    public final BaseScreen getScreen() {
        return screen;
    }
    
    public final String getCollectionName() {
        return GalleryScreen.getCollectionName();
    }
    
    public final void refreshCurrent() {
        current.refresh();
    }
    
    public final void reset() {
        // The gallery screens leave the navigator's stack too (they are on top of it).
        for (int i = history.size() - 1; i >= 0; i--)
            AppContext.getInstance().removeScreen(((GalleryScreen) history.elementAt(i)).screenId);
        history.removeAllElements();
        current = previous = null;
        thumbnailCache.clear();
        fullImages.clear();
        failedKeys.clear();
        stackIndex = -1;
        active = false;
        wakeWorker();
        instance = null;
        Runtime.getRuntime().gc();
    }
    
    public final Displayable2 getCurrent() {
        return current;
    }
    
    //method to access the gallery name
    public final String getCurrentName() {
        return current.getFolder();
    }
    
    static int nextGeneration(GalleryController instance) {
        // Post-increment: returns the generation value from before it was raised.
        return instance.generation++;
    }
    
    static int setGeneration(GalleryController instance,int value) {
        instance.generation = value;
        return instance.generation;
    }
    
    static int getGeneration(GalleryController instance) {
        return instance.generation;
    }
    
    static boolean setBusy(GalleryController instance,boolean busy) {
        instance.busy = busy;
        return instance.busy;
    }
    
    static boolean isBusy(GalleryController instance) {
        return instance.busy;
    }
    
    static void updateCache(final GalleryController instance,final int currentIndex) {
        // Nothing to do when the selection equals the last one and no push or pop has flagged a
        // change.
        if (instance.lastIndex == currentIndex && !instance.changed)
            return;
        // Snapshot compared with the live generation throughout the rebuild.
        final int generation = instance.generation;
        instance.changed = false;
        // Both caches are emptied when the generation exceeds 1, which sends the code into the
        // full rebuild below.
        if (instance.generation > 1 || instance.changed) {
            instance.thumbnailCache.clear();
            instance.fullImages.clear();
        }
        // An empty thumbnail cache means a full rebuild around currentIndex; otherwise only one
        // slot per cache is swapped.
        if (instance.thumbnailCache.size() == 0)
            synchronized (instance.lock) {
                try {
                    int total = instance.current.getEntries().size();
                    // thumbnailCache (scaled) is bounded by maxThumbs and fullImages (full images) by
                    // maxImages; neither bound exceeds the entry count.
                    int cacheSize = Math.min(total, instance.maxThumbs);
                    int fullSize = Math.min(total, instance.maxImages);
                    for (int incr = 0; incr < cacheSize; incr++) {
                        // A push, pop or generation change since the snapshot abandons the rebuild
                        // and raises the generation.
                        if (instance.changed || generation < instance.generation) {
                            instance.generation++;
                            break;
                        }
                        if (currentIndex == -1)
                            break;
                        // Steps alternate around the selection: incr 0, 1, 2, 3 and 4 give 0, -1,
                        // +1, -2 and +2, wrapped once into range, so with 10 entries and selection
                        // 0 the load order is 0, 9, 1, 8, 2.
                        int step = incr % 2 == 0 ? incr / 2 : -((incr + 1) / 2);
                        int index = currentIndex + step;
                        index = index < 0 ? total + index : index >= total ? index - total : index;
                        Object nextImageInfo[] = (Object[]) instance.current.getEntries().elementAt(index);
                        Integer key = new Integer(index);
                        long size = Long.parseLong(String.valueOf(nextImageInfo[1]));
                        // An oversized entry goes to failedKeys and is skipped for the rest of
                        // this collection.
                        if (size > maxImageMemory) {
                            instance.failedKeys.put(key, key);
                            continue;
                        }
                        long free = Runtime.getRuntime().freeMemory() - 10240L;
                        // When memory is short, the entry is skipped after a garbage collection,
                        // but if it is the selected image itself the rebuild stops.
                        if (free < size) {
                            Runtime.getRuntime().gc();
                            if (currentIndex == index)
                                break;
                            continue;
                        }
                        Image tBig = StyleManager.loadResourceImage(instance.current.getFolder(), (String) nextImageInfo[0], false);
                        if (instance.changed || generation < instance.generation) {
                            instance.generation++;
                            break;
                        }
                        if (tBig == null) {
                            instance.failedKeys.put(key, key);
                            continue;
                        }
                        // A successful load clears any earlier failure recorded for this index.
                        instance.failedKeys.remove(key);
                        Image tSmall = GalleryScreen.createThumbnail(tBig);
                        if (instance.changed || generation < instance.generation) {
                            instance.generation++;
                            break;
                        }
                        instance.thumbnailCache.put(key, tSmall);
                        // The first fullSize iterations cover the nearest indices, so only those
                        // keep the full image.
                        if (incr < fullSize)
                            instance.fullImages.put(key, tBig);
                        System.gc();
                    }
                } catch (Throwable ex) {
                    Log.logException(instance, ex, "exception while caching images");
                } finally {
                    System.gc();
                }
            }
        else
            synchronized (instance.lock) {
                int total = instance.current.getEntries().size();
                int cacheSize = Math.min(total, instance.maxThumbs);
                int fullSize = Math.min(total, instance.maxImages);
                // When the whole collection fits in a cache, nothing is swapped, since every index
                // is already held.
                if (cacheSize < total) {
                    int need[] = instance.computeSlots(cacheSize, instance.lastIndex, currentIndex);
                    instance.replaceCachedImage(instance.thumbnailCache, need[0], need[1], true);
                }
                if (fullSize > 0 && fullSize < total) {
                    int need[] = instance.computeSlots(fullSize, instance.lastIndex, currentIndex);
                    instance.replaceCachedImage(instance.fullImages, need[0], need[1], false);
                }
            }
        // Recorded after either path so that computeSlots on the next call knows the direction of
        // movement.
        instance.lastIndex = currentIndex;
        instance.refreshCache();
    }
}
