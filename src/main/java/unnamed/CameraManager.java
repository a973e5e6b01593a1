/*
 * Drives the device camera for one picture screen. It builds a capture player on demand, shows its
 * live video on the app's canvas, saves one frame as an encoded image, and closes the player
 * again. The player and its VideoControl live on the FileTypes screen chosen by open, so open must
 * run before acquire, capture, resume or release. The usual order is this: acquire builds the
 * player and starts the preview, capture encodes and saves a frame and stops the preview, resume
 * restarts the preview, and release closes the player. A usage timestamp, refreshed by acquire,
 * release and each preview start or stop, limits how soon acquire may run again and feeds
 * getIdleTime.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public final class CameraManager
{
    /**
     * The single instance returned by getInstance, created on its first call.
     */
    private static CameraManager m_CameraManager = null;
    /**
     * Set by open; while true, capture asks the runtime for a garbage collection before it encodes
     * a frame.
     */
    private static boolean m_GarbageCollect = false;
    /**
     * Static so that the static showError can read it; string lookups, settings and dialogs all
     * use this id, and it stays -1 until open runs.
     */
    private static int m_ScreenID = -1;
    /**
     * Holds the player and its VideoControl between calls; assigned by open.
     */
    private FileTypes m_pictureScreen;
    private boolean m_isAcquired = false;
    /**
     * True between startPreview and stopPreview. startPreview refuses to run while it is set, and
     * capture captures nothing unless it is set.
     */
    private boolean m_isPreviewing = false;
    /**
     * Marks a capture in progress; it is read and written only under the m_pictureScreen lock, and
     * resume returns at once while it is set.
     */
    private boolean m_CaptureActive = false;
    private long m_acquireTime = 0L;
    /**
     * Display origin of the video. acquire recomputes m_y every time, but m_x keeps the value
     * capture last read from the VideoControl and is reused whenever a new player is built.
     */
    private int m_x = 0;
    private int m_y = 0;
    private String m_nexttext = null;
    private String m_encoding = null;
    private String m_encodingparams = "";
    /**
     * Stays -1 until the camera is first used; after that it holds the time of the last acquire,
     * release, preview start or preview stop.
     */
    private long m_mtLastCameraUsageTime = -1L;

    /**
     *    Constructor
     */
    private CameraManager()
    {
        // A setting such as "jpeg&quality=80" leaves "jpeg" here and "&quality=80" in
        // m_encodingparams, and capture joins them back as "encoding=jpeg&quality=80".
        m_encoding = Settings.getInstance().getString("captureEncoding", "png");
        if(m_encoding.indexOf('&') > -1)
        {
            int i = m_encoding.indexOf('&');
            // The suffix keeps its leading '&' so that it can be appended directly after the
            // format name.
            m_encodingparams = m_encoding.substring(i, m_encoding.length());
            m_encoding = m_encoding.substring(0, i);
        }
    }

    /**
     *    Open camera screen
     */
    public final void open(int screenid, boolean readonly)
    {
        // open only points the manager at a screen and gives it a title; no player is created
        // until acquire runs.
        m_ScreenID = screenid;
        m_GarbageCollect = true;
        m_pictureScreen = FileTypes.getInstance(screenid);
        AppContext.getCurrentScreen();
        FileTypes.getInstance(AppContext.getActiveId());
        m_pictureScreen.setLabel(Strings.getString(screenid, Strings.PREVIEW_TITLE));
        m_pictureScreen.surface.refresh();
    }

    /**
     *    Acquire the camera
     */
    public final synchronized void acquire()
    {
        try
        {
            long now = System.currentTimeMillis();
            // Refuses to rebuild the camera too soon after its last use. With the default 30000
            // ms, a call 10000 ms after a release gives 10000 + 500 < 30000 and throws, while a
            // call 29600 ms after gives 30100 and goes ahead. The very first call skips the check.
            if (m_mtLastCameraUsageTime != -1L && (now - m_mtLastCameraUsageTime) + 500L < Settings.getInstance().getInt(m_ScreenID, "CameraUsageDelay", 30000))
                throw new Exception("CAMERA_USAGE_DELAY");
            // Stamped before the player is built, so even a failed attempt starts a new waiting
            // period.
            m_mtLastCameraUsageTime = System.currentTimeMillis();
            // An existing player and control are reused as they are; only a missing one causes a
            // rebuild.
            if (m_pictureScreen.getPlayer() == null || m_pictureScreen.getVideoControl() == null)
            {
                try
                {
                    String source = Settings.getCaptureSource();
                    try
                    {
                        m_pictureScreen.setPlayer(Manager.createPlayer((new StringBuffer()).append("capture://").append(source).toString()));
                        // The player is realized before getControl is asked for its VideoControl.
                        m_pictureScreen.getPlayer().realize();
                        m_pictureScreen.setVideoControl((VideoControl)m_pictureScreen.getPlayer().getControl("VideoControl"));
                        if (m_pictureScreen.getVideoControl() == null)
                        {
                            closePlayer();
                            throw new MediaException(Strings.getString(m_ScreenID, Strings.CAMERA_ERROR));
                        }
                        // USE_DIRECT_VIDEO renders the video straight onto the object passed here,
                        // at the location and size set just below.
                        m_pictureScreen.getVideoControl().initDisplayMode(VideoControl.USE_DIRECT_VIDEO, AppController.getInstance());
                        if (source.equals("image") && Settings.getDeviceModel() == "6280")
                            m_y = 0;
                        else
                            m_y = m_pictureScreen.getOffsetY();
                        m_pictureScreen.getVideoControl().setDisplayLocation(m_x, m_y);
                        int width = m_pictureScreen.getWidth();
                        int height = m_pictureScreen.getHeight();
                        m_pictureScreen.getVideoControl().setDisplaySize(width, height);
                        // Errors from turning off full-screen video are ignored, so they cannot
                        // abort the acquire.
                        try
                        {
                            m_pictureScreen.getVideoControl().setDisplayFullScreen(false);
                        }
                        catch (Exception ignored) { }
                    }
                    catch (IOException ioexception)
                    {
                        // I/O and media failures close the half-built player, so the next acquire
                        // starts from scratch; a SecurityException is thrown on without closing
                        // it.
                        closePlayer();
                        throw ioexception;
                    }
                    catch (MediaException mediaexception)
                    {
                        closePlayer();
                        throw mediaexception;
                    }
                    catch (SecurityException securityexception)
                    {
                        throw securityexception;
                    }
                }
                catch (Exception exception)
                {
                    // Every failure to build the player ends here. It is logged and thrown on, so
                    // acquire ends with its real cause and the acquired flag unset.
                    Log.logException("aquireResource", exception, "Can't acquire camera resource");
                    throw exception;
                }
            }
            // Stamped before the preview starts, so the time is set even if startPreview then
            // throws.
            m_acquireTime = System.currentTimeMillis();
            m_pictureScreen.prepare();
            m_pictureScreen.setInteractive(false);
            m_isAcquired = true;
            // A second acquire while the preview is running fails here, because startPreview
            // refuses to start twice.
            startPreview();
            AppContext.getCurrentScreen();
            // The picture screen is registered under its id unless a FileTypes screen is already
            // there.
            if (!(AppContext.getScreen(m_ScreenID) instanceof FileTypes))
            {
                AppContext.getCurrentScreen();
                AppContext.setScreen(m_ScreenID, m_pictureScreen);
            }
            AppContext.getInstance().refresh();
            // Full-screen mode is switched off and back on, as stopPreview also does, before the
            // video is made visible and a repaint is forced.
            AppController.getInstance().setFullScreenMode(false);
            AppController.getInstance().setFullScreenMode(true);
            m_pictureScreen.getVideoControl().setVisible(true);
            AppController.getInstance().serviceRepaints();
        }
        catch (Throwable throwable)
        {
            // Any Throwable, including the checked ones thrown above, leaves acquire unchanged
            // through sneakyThrow, so callers must expect undeclared checked exceptions.
            throw sneakyThrow(throwable);
        }
    }

    /**
     *    Release the camera
     */
    public final synchronized void release(boolean flag)
    {
        // A release counts as camera use, so acquire is refused again until the usage delay has
        // passed.
        m_mtLastCameraUsageTime = System.currentTimeMillis();
        m_isAcquired = false;
        // Each teardown step ignores its own failure, so release still completes when no player
        // exists or the preview has already stopped.
        try
        {
            stopPreview();
        }
        catch (Exception ignored) { }
        try
        {
            closePlayer();
        }
        catch (Exception ignored) { }
        m_pictureScreen.setPlayer(null);
        m_pictureScreen.setVideoControl(null);
        // Wakes any thread waiting on this manager's monitor; the method is synchronized, which
        // notifyAll requires.
        notifyAll();
    }

    /**
     *    Is Acquired
     */
    public final synchronized boolean isActive()
    {
        return m_isAcquired;
    }

    /**
     *    Start Preview
     */
    private synchronized void startPreview() throws MediaException
    {
        m_mtLastCameraUsageTime = System.currentTimeMillis();
        // The guard against starting without a player or starting twice.
        if (m_pictureScreen.getPlayer() == null || m_isPreviewing)
        {
            throw new MediaException(Strings.getString(m_ScreenID, Strings.CAMERA_ERROR));
        }
        else
        {
            m_pictureScreen.setLabel(Strings.getString(m_ScreenID, Strings.PREVIEW_TITLE));
            m_pictureScreen.getPlayer().start();
            m_pictureScreen.getVideoControl().setVisible(true);
            m_pictureScreen.setPaused(false);
            m_isPreviewing = true;
            return;
        }
    }

    /**
     *    Stop Preview
     */
    private synchronized void stopPreview() throws MediaException
    {
        m_mtLastCameraUsageTime = System.currentTimeMillis();
        // Needs an existing player and VideoControl; without them this throws a
        // NullPointerException.
        m_pictureScreen.getVideoControl().setVisible(false);
        m_pictureScreen.setLabel(Strings.getString(m_ScreenID, Strings.PAUSED_TITLE));
        m_pictureScreen.getPlayer().stop();
        m_isPreviewing = false;
        m_pictureScreen.setPaused(true);
        AppController.getInstance().setFullScreenMode(false);
        AppController.getInstance().setFullScreenMode(true);
    }

    /**
     *    Close Player
     */
    private void closePlayer()
    {
        // With no player it only clears the control and requests a collection.
        if (m_pictureScreen.getPlayer() != null)
        {
            m_pictureScreen.getPlayer().close();
            m_pictureScreen.setPlayer(null);
        }
        m_pictureScreen.setVideoControl(null);
        Runtime.getRuntime().gc();
    }

    /**
     *    Show Error
     */
    private static void showError(String text)
    {
        // The dialog parameters are a title, the message text, and a command line whose one menu
        // entry carries a UserAction for the current screen.
        Hashtable hashtable;
        (hashtable = new Hashtable()).put("title", Strings.getString(m_ScreenID, Strings.ERROR_TITLE));
        hashtable.put("text", text);
        hashtable.put("cmdLine", new Command2(new MenuEntry(Strings.getString(m_ScreenID, Strings.ERROR_COMMAND), new UserAction(m_ScreenID, 21)), null));
        Dialogs.getInstance().show(m_ScreenID, 16, true, hashtable);
    }

    /**
     *    Capture image
     */
    public final void capture()
    {
        // Outside a preview nothing is captured, and control drops to the final block, which
        // clears m_CaptureActive.
        if(m_isPreviewing)
        {
            FileTypes.getInstance(m_ScreenID);
            FileTypes.showStatus("Captured." + m_encoding);
            FileTypes.getInstance(m_ScreenID);
            FileTypes.showStatus((new StringBuffer()).append("Captured.").append(m_encoding).toString());
            Dialogs.getInstance().dismiss(m_ScreenID);
            // The command line is emptied and the screen disabled while the frame is taken.
            m_pictureScreen.commandLine = new Command2(null, null);
            m_pictureScreen.setLabel(Strings.getString(m_ScreenID, Strings.PREVIEW_TITLE));
            m_pictureScreen.setEnabled(false);
            // Guard against overlapping captures, kept under the m_pictureScreen lock. A second call
            // while one is active clears the flag and returns without capturing.
            synchronized(m_pictureScreen)
            {
                if(m_CaptureActive)
                {
                    m_CaptureActive = false;
                    return;
                }
                m_CaptureActive = true;
            }
            if(m_GarbageCollect)
                Runtime.getRuntime().gc();
            // With no player the guard is released and nothing is captured.
            if(m_pictureScreen.getPlayer() == null)
            {
                synchronized(m_pictureScreen)
                {
                    m_CaptureActive = false;
                }
            } else
            {
                try
                {
                    // The current display origin is saved here; acquire later reuses m_x when it
                    // builds a new player.
                    m_x = m_pictureScreen.getVideoControl().getDisplayX();
                    m_y = m_pictureScreen.getVideoControl().getDisplayY();
                    int width = m_pictureScreen.getVideoControl().getDisplayWidth();
                    int height = m_pictureScreen.getVideoControl().getDisplayHeight();
                    if(width <= 0 || height <= 0)
                    {
                        m_pictureScreen.getHeight();
                    }
                    byte imageData[];
                    // Uses either the device's default format or the configured one, for example
                    // "encoding=png" under the default setting.
                    if(Settings.getInstance().getBoolean("useDeviceDefaultEncoding", false))
                        imageData = m_pictureScreen.encode(null);
                    else
                        imageData = m_pictureScreen.encode((new StringBuffer()).append("encoding=").append(m_encoding).append(m_encodingparams).toString());
                    // The frame is encoded while the preview is still running; only after that is
                    // the preview stopped and hidden.
                    try
                    {
                        stopPreview();
                    }
                    catch(Exception ignored) { }
                    m_isPreviewing = false;
                    m_pictureScreen.getVideoControl().setVisible(false);
                    m_pictureScreen.save(imageData, 3);
                    // The file name and extension follow the configured encoding, for example
                    // Captured.png by default.
                    m_pictureScreen.setFileName((new StringBuffer()).append("Captured.").append(m_encoding).toString());
                    m_pictureScreen.setExtension(m_encoding);
                }
                catch(Throwable throwable)
                {
                    // On any failure the screen is prepared again, titled as paused, the preview
                    // stopped and a capture-failed dialog shown. The player is not closed here, so
                    // resume can start the preview again.
                    m_pictureScreen.prepare();
                    m_pictureScreen.setLabel(Strings.getString(m_ScreenID, Strings.PAUSED_TITLE));
                    try
                    {
                        stopPreview();
                    }
                    catch(MediaException ignored) { }
                    Strings.getString(m_ScreenID, Strings.CAPTURE_ERROR);
                    showError(Strings.getString(m_ScreenID, Strings.CAPTURE_FAILED));
                }
                synchronized(m_pictureScreen)
                {
                    m_CaptureActive = false;
                }
            }
        }
        synchronized(m_pictureScreen)
        {
            m_CaptureActive = false;
        }
    }

    /**
     *    Resume Preview
     */
    public final void resume()
    {
        // Dialogs left open by capture or showError are closed before the preview restarts.
        Dialogs.getInstance().remove(m_ScreenID);
        Dialogs.getInstance().dismiss(m_ScreenID);
        FileTypes.getInstance(m_ScreenID);
        FileTypes.showStatus((new StringBuffer()).append("Captured.").append(m_encoding).toString());
        try
        {
            synchronized(m_pictureScreen)
            {
                if(m_CaptureActive)
                    return;
                m_pictureScreen.prepare();
            }
            m_isAcquired = true;
            // Fails when no player exists or a preview is already running; in the second case the
            // catch below stops that preview and shows the error.
            startPreview();
            m_pictureScreen.setLabel(Strings.getString(m_ScreenID, Strings.PREVIEW_TITLE));
        }
        catch(Exception exception)
        {
            // On failure the acquired flag is reset and the exception's message is shown. With no
            // player left (after release()), stopPreview fails too, and that is ignored.
            try
            {
                m_isAcquired = false;
                stopPreview();
            }
            catch(Exception ignored) { }
            Strings.getString(m_ScreenID, Strings.CAMERA_ERROR);
            showError(exception.getMessage());
        }
    }

    /**
     *    Get encoding
     */
    public final String getEncoding()
    {
        // Returns only the format name, without the parameters the constructor split off.
        return m_encoding;
    }

    /**
     *    Singleton
     */
    public static CameraManager getInstance()
    {
        // Created lazily on first use; the constructor reads Settings, so Settings must be usable
        // by then.
        if(m_CameraManager == null)
            m_CameraManager = new CameraManager();
        return m_CameraManager;
    }

    /**
     *    Get Acquire Time
     */
    public final long getAcquireTime()
    {
        // Zero until acquire first gets past player setup.
        return m_acquireTime;
    }

    /**
     *    Deactivate
     */
    public final void deactivate(boolean flag)
    {
        // Only clears the acquired flag; unlike release, it leaves the player, the preview and the
        // usage time as they are.
        m_isAcquired = false;
    }

    /**
     *    Get Idle Time
     */
    public final long getIdleTime()
    {
        // A camera that was never used reports Long.MAX_VALUE. Otherwise the result is never below
        // 1001 ms: 300 ms after use gives 1001, and 5000 ms gives 5000.
        if(m_mtLastCameraUsageTime == -1L)
            return Long.MAX_VALUE;
        long idle;
        if((idle = System.currentTimeMillis() - m_mtLastCameraUsageTime) <= 1001L)
            return 1001L;
        else
            return idle;
    }

    /**
     *    Rethrow a checked exception without declaring it
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast is erased, so the Throwable is thrown unchanged. At the call site T
        // is inferred as RuntimeException, so acquire needs no throws clause. The return type only
        // lets callers write throw sneakyThrow(...), and nothing is ever returned.
        throw (T) thrown;
    }
}
