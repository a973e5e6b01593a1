/*
 * Stand-in for the device API javax.microedition.media.control.VideoControl (JSR-135), which the
 * phone emulator does not provide. It declares only the members the app calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws javax.microedition.media.MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws javax.microedition.media.MediaException;

    void setVisible(boolean visible);

    int getDisplayX();

    int getDisplayY();

    int getDisplayWidth();

    int getDisplayHeight();

    byte[] getSnapshot(String imageType) throws javax.microedition.media.MediaException;
}
