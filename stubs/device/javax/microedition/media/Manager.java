/*
 * Stand-in for the device API javax.microedition.media.Manager (JSR-135) with a camera. The phone
 * emulator's own Manager answers createPlayer("capture://...") with null, so no camera player and
 * no VideoControl ever exist there. This class takes its place: it must come BEFORE the emulator's
 * microemu-midp jar on the class path when the app runs (the app's classes first).
 *
 * - createPlayer("capture://<source>") gives a camera player: realize/start/stop/close move its
 *   state, and getControl("VideoControl") gives its VideoControl. The preview itself shows nothing
 *   (the app paints its own preview area); getSnapshot(type) returns the bytes of the image file
 *   that the system property "camera.image" names, whatever type is asked for (give a PNG file for
 *   the app's default "encoding=png"). Without the property, or when the file cannot be read,
 *   getSnapshot throws MediaException, as a camera that fails to take a picture does.
 * - Every other call behaves as in the emulator: sound players for audio/x-wav, audio/basic,
 *   audio/mpeg and audio/midi, null for other types and locators, tones through the emulator. The
 *   emulator's sound players offer no VolumeControl; these offer one, which keeps the level and the
 *   mute state that the app sets (the emulator gives no way to change the loudness itself).
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://")) {
            return new CapturePlayer();
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer() {
                private final Volume volume = new Volume();

                public Control getControl(String controlType) {
                    return Volume.isVolume(controlType) ? volume : super.getControl(controlType);
                }
            };
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer() {
                private final Volume volume = new Volume();

                public Control getControl(String controlType) {
                    return Volume.isVolume(controlType) ? volume : super.getControl(controlType);
                }
            };
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }

    /** The volume of one sound player: a level from 0 to 100 and a mute state. */
    private static final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        static boolean isVolume(String type) {
            return "VolumeControl".equals(type) || "javax.microedition.media.control.VolumeControl".equals(type);
        }

        public int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }
    }

    /** The camera: a player whose only control is its VideoControl. */
    private static final class CapturePlayer implements Player, VideoControl {
        private int state = UNREALIZED;
        private boolean visible;
        private int x, y, width, height;

        public void realize() throws MediaException {
            checkOpen();
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() throws MediaException {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() throws MediaException {
            prefetch();
            state = STARTED;
        }

        public void stop() throws MediaException {
            checkOpen();
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            state = CLOSED;
            visible = false;
        }

        private void checkOpen() {
            if (state == CLOSED) {
                throw new IllegalStateException("closed");
            }
        }

        public long setMediaTime(long now) throws MediaException {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "image/png";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String type) {
            checkOpen();
            if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) {
                return this;
            }
            return null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            this.width = width;
            this.height = height;
        }

        public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public int getDisplayX() {
            return x;
        }

        public int getDisplayY() {
            return y;
        }

        public int getDisplayWidth() {
            return width;
        }

        public int getDisplayHeight() {
            return height;
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            checkOpen();
            String file = System.getProperty("camera.image");
            if (file == null) {
                throw new MediaException("no camera image: set the system property camera.image");
            }
            try {
                InputStream in = new FileInputStream(file);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new MediaException("camera image unreadable: " + file);
            }
        }
    }
}
