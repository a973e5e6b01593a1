/*
 * Plays short alert sounds one at a time on a single background thread, started by the first
 * getInstance. playSound picks a volume from the app's volume level, reads the whole sound
 * resource into memory and queues it through queueAlert, which skips a name already waiting; the
 * sound's data sits in soundData under that name. run waits on the queue, plays the head entry
 * through playAlert and removes it only afterwards, so the name cannot be queued again while it
 * plays. playAlert then waits on the soundData monitor, which playerUpdate notifies on a closed
 * event while sound is disabled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import ui.Main;

/**
 * @class responsible for playing sound
 */

public final class SoundPlayer extends Thread implements PlayerListener {
    
    private static SoundPlayer instance; // instance class of itself
    /**
     * Maps a sound name to an array of name, content type, bytes and an Integer volume, in that
     * order; run reads the entries by those positions.
     */
    private Hashtable soundData = new Hashtable();// hashtable containing sound data
    /**
     * Names waiting to play, oldest first; its monitor guards changes to both tables and is what
     * run waits on.
     */
    private Vector queue = new Vector(); // data pushed into vector
    /**
     * Player of the sound now playing; run deallocates and closes it before the next sound starts.
     */
    private Player player; // player object
    private Timer timer = new Timer(); // runs the wake-up after each player event
    private static boolean enabled = true; // sound enabled by default
    
    /**
     * function private constructor
     */
    private SoundPlayer() { }
    
    /**
     * @returns  instance - instance of SoundPlayer object
     */
    public static SoundPlayer getInstance() {
        // The thread is started here, once, together with the instance.
        if (instance == null) {
            instance = new SoundPlayer();
            instance.start();
        }
        return instance;
    }
    /**
     * run method
     */
    public final void run() {
        
        while (true) {
            // Sleeps on the queue's monitor until queueAlert adds a sound and notifies it. The
            // queue is checked under that monitor, so a sound added after the check wakes it.
            synchronized (queue) {
                if (queue.size() == 0)
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
            Object item[] = null;
            // The head is only read here and removed after playback below, so queueAlert still
            // sees the name as waiting while it plays.
            synchronized (queue) {
                if (queue.size() > 0)
                    item = (Object[]) soundData.get(queue.elementAt(0));
            }
            
            
            if (item != null) {
                
                // Releases the previous sound's player before a new one is created; errors while
                // closing are ignored.
                if (player != null)
                    try {
                        player.deallocate();
                        player.close();
                    } catch (Throwable ex) { }
                playAlert((String) item[0], (String) item[1], (byte[]) item[2], ((Integer) item[3]).intValue());
            }
            
            
            synchronized (queue) {
                if (queue.size() > 0) {
                    soundData.remove(queue.elementAt(0));
                    queue.removeElementAt(0);
                }
            }
        }
    }
    
    private final Player createPlayer(byte data[], String type, int volume) {
        Player snd = null;
        try {
            snd = Manager.createPlayer(new ByteArrayInputStream(data), type);
            snd.addPlayerListener(this);
            // Realized and prefetched before the volume is set. Any failure, including a missing
            // VolumeControl, closes the player and yields null, and the sound is skipped.
            snd.realize();
            snd.prefetch();
            VolumeControl volumeControl = (VolumeControl) snd.getControl("VolumeControl");
            volumeControl.setLevel(volume);
        } catch (Throwable ex) {
            if (snd != null)
                snd.close();
            snd = null;
        }
        return snd;
    }
    /**
     * player event callback
     * @param player Events
     * @param eventType
     * @param eventData
     */
    @Override
    public final void playerUpdate(Player player, String eventType, Object eventData) {
        // At end of media the current player is closed, which later produces a closed event.
        if (this.player != null && player != null && eventType != null && eventType.equals("endOfMedia"))
            this.player.close();
        if (enabled) {
            // While sound is enabled, each event schedules a WakeupTask for this player 500 ms
            // later.
            timer.schedule(new WakeupTask(this), 500L);
           }
        
        // With sound disabled, a closed event wakes playAlert, which is waiting on the soundData
        // monitor.
        if (this.player != null && player != null && eventType != null && eventType.equals("closed") && !enabled)
            synchronized (soundData) {
                soundData.notifyAll();
            }
    }
    
    public final void playDefaultSound() {
        playSound(new StringBuffer().append(Settings.getResourcePath(-1)).append(Settings.getInstance().getDefaultSound()).toString(), Settings.getInstance().getSoundType());
    }
    
    public final void playAlternateSound() {
        playSound(new StringBuffer().append(Settings.getResourcePath(-1)).append(Settings.getInstance().getAlternateSound()).toString(), Settings.getInstance().getSoundType());
    }
    
    /**
     * Blocks the caller for the full timeout after starting the vibration.
     */
    public static void vibrate(int timeout) {
        Display.getDisplay(Main.instance).vibrate(timeout);
        try {
            Thread.sleep(timeout);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }
    private void playSound(String sound, String type) {
        try {
            int volume = 0;
            // Level 0 plays at volume 100 and level 1 at 30. Levels 2 and 3 give 0 or -1, so
            // nothing is queued, and level 3 vibrates for one second instead.
            switch (AppContext.getInstance().getVolumeLevel()) {
                case 0: volume = 100; break;
                case 1: volume = 30; break;
                case 2: volume = 0; break;
                case 3: volume = -1; vibrate(1000); break;
                default:Log.log("ERROR: No matching volume level on SoundPlayer.playSound.", 5);
                
            }
            if (volume > 0){
                InputStream is = instance.getClass().getResourceAsStream(sound);
                if (is == null)
                    throw new IOException(sound);
                // The buffer is sized from available() and filled by a single read call.
                byte data[] = new byte[is.available()];
                is.read(data);
                is.close();
                queueAlert(sound, type, data, volume);
                Log.log(new StringBuffer().append("playSound ").append(sound).toString(), 2);
            }
        } catch (IOException e) {
            Log.log(new StringBuffer().append("SoundPlayer.playSound ").append(e).toString(), 2);
            e.printStackTrace();
            // A sound that is missing or cannot be read falls back to a one-second vibration.
            vibrate(1000);
        }
    }
    
    // adds the sound to the queue unless it is already waiting there
    private void queueAlert(String name, String type, byte data[], int volume) {
        synchronized (queue) {
            boolean processed = false;
            // Duplicates are matched by name only, so the same file requested again while its
            // first copy waits or plays is dropped.
            for (int i = 0; i < queue.size() && !processed; i++)
                if (((String) queue.elementAt(i)).equals(name)) {
                    processed = true;
                    Log.log(new StringBuffer().append("util.SoundPlayer: playAlert [").append(name).append("] - sound already played").toString(), 2);
                }
            if (!processed) {
                Object item[] = new Object[4];
                item[0] = name;
                item[1] = type;
                item[2] = data;
                item[3] = new Integer(volume);
                soundData.put(name, item);
                queue.addElement(name);
                queue.notifyAll();
            }
        }
    }
    
    private void playAlert(String name, String type, byte data[], int volume) {
        synchronized (soundData) {
            Log.log(new StringBuffer().append("util.SoundPlayer: playAlert [").append(name).append("]").toString(), 2);
            if (data != null)
                player = createPlayer(data, type, volume);
            if (player != null)
                try {
                    player.start();
                    // wait releases the soundData monitor so that playerUpdate can notify; the run
                    // loop stays here until then. A failure to start, or an interrupt, vibrates
                    // for 1.5 seconds instead.
                    soundData.wait();
                } catch (Throwable ex) {
                    vibrate(1500);
                }
        }
    }
    
    /**
     * Static accessor for the sound table of the given player.
     */
    static Hashtable getSoundMap(SoundPlayer instance) {
        return instance.soundData;
    }
}
