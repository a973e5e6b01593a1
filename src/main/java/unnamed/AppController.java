package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import ui.Main;

/**
 * The one full-screen canvas of the application. It paints the shown screen (the page, a
 * BaseScreen that the navigator AppContext chooses) and over it the layers: menus (ItemArrays),
 * drop-down lists (ListBox), dialogs (AlertPanel) and layer screens (TextDialog, InputScreen).
 * Keys go to the top layer, or to the page when there is none: first to its focused component,
 * then to its command line (soft keys -6 left, -7 right, -11 back; -8 clear too in a layer).
 * The soft keys always go to the command line first.
 */
public final class AppController extends Canvas {
    /** The canvas always repaints the whole screen, so every item paints itself in full. */
    public static final boolean fullRepaint = true;

    private static AppController instance;

    private Displayable2 page;
    /** The layers over the page, the top one last. */
    private final Vector layers = new Vector();
    /** The layer number of each entry of layers. */
    private final Vector layerNumbers = new Vector();

    private final Timer timer = new Timer();
    /** The scheduled repaint of each target (TimerTask by target). */
    private final Hashtable scheduled = new Hashtable();

    /** Slide of the page being shown: 0 none, 1 in from the right, 2 in from the left. */
    private int transition;
    private int slideOffset;

    private AppController() {
        setFullScreenMode(true);
    }

    public static synchronized AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }
        return instance;
    }

    /** The top of all: the top layer, else the page. */
    public Displayable2 getCurrent() {
        synchronized (layers) {
            return layers.isEmpty() ? page : (Displayable2) layers.lastElement();
        }
    }

    /** The top screen: a layer screen (TextDialog, InputScreen) over the page, else the page. */
    public BaseScreen getCurrentScreen() {
        synchronized (layers) {
            for (int i = layers.size() - 1; i >= 0; i--) {
                if (layers.elementAt(i) instanceof BaseScreen) {
                    return (BaseScreen) layers.elementAt(i);
                }
            }
        }
        return getActiveScreen();
    }

    /** The page, under any layers. */
    public BaseScreen getActiveScreen() {
        return page instanceof BaseScreen ? (BaseScreen) page : null;
    }

    /**
     * Shows the screen as the page. Another page closes the layers of the old one but the dialogs;
     * the old page learns that it is left, the new one that it is shown (or shown again when it
     * was the page already).
     */
    public void show(Displayable2 screen) {
        Displayable2 previous = page;
        if (screen == null) {
            return;
        }
        if (previous != null && previous != screen) {
            // Menus, pop-ups and layer screens belong to the page that is left; dialogs stay.
            Object[] over;
            synchronized (layers) {
                over = new Object[layers.size()];
                layers.copyInto(over);
            }
            for (int i = over.length - 1; i >= 0; i--) {
                if (!(over[i] instanceof AlertPanel)) {
                    close((Displayable2) over[i]);
                }
            }
            previous.onScreenChanged(screen, false, 1);
            slideOffset = transition == 1 ? StyleManager.screenWidth : transition == 2 ? -StyleManager.screenWidth : 0;
        }
        page = screen;
        transition = 0;
        screen.onScreenChanged(previous, true, previous == screen ? 2 : 0);
        if (isShown() || Main.instance == null) {
            refresh();
        } else {
            showCanvas();
        }
        // The dialogs of the shown account come back, those of others stay hidden.
        Dialogs.getInstance().resume(AppContext.getActiveId());
    }

    /**
     * Shows the item as a layer over the page. A higher layer number stays above a lower one;
     * among equal numbers the last shown is on top.
     */
    public void show(Displayable2 item, int layer) {
        synchronized (layers) {
            layers.removeElement(item);
            int at = layers.size();
            while (at > 0 && ((Integer) layerNumbers.elementAt(at - 1)).intValue() > layer) {
                at--;
            }
            layers.insertElementAt(item, at);
            layerNumbers.insertElementAt(new Integer(layer), at);
        }
        item.onScreenChanged(page, true, 0);
        refresh();
    }

    /** Shows a pop-up menu over the screen. */
    public void showMenu(ItemArrays menu, int layer) {
        show(menu, layer);
    }

    /** Shows a drop-down list over the screen. */
    public void showPopup(Displayable2 popup, int layer) {
        show(popup, layer);
    }

    /** Closes the given layer; the screen under it is shown again. */
    public void close(Displayable2 item) {
        synchronized (layers) {
            int at = layers.indexOf(item);
            if (at == -1) {
                return;
            }
            layers.removeElementAt(at);
            layerNumbers.removeElementAt(at);
        }
        item.onClose();
        Displayable2 top = getCurrent();
        if (top != null) {
            top.onScreenChanged(item, true, 2);
        }
        refresh();
    }

    /** Closes the top layer, if any. */
    public void closePopup() {
        Displayable2 top;
        synchronized (layers) {
            top = layers.isEmpty() ? null : (Displayable2) layers.lastElement();
        }
        if (top != null) {
            close(top);
        }
    }

    /** Closes all layers. */
    public void hideLayers() {
        while (hasPopup()) {
            closePopup();
        }
    }

    /** Whether a layer (menu, list, dialog or layer screen) is over the page. */
    public boolean hasPopup() {
        return !layers.isEmpty();
    }

    /**
     * Closes the topmost menu when one is open (an action chosen in a menu may have shown its own
     * layer above it), else the top layer; without layers, the page goes back to the screen under
     * it.
     */
    public void goBack() {
        Displayable2 menu = null;
        synchronized (layers) {
            for (int i = layers.size() - 1; i >= 0 && menu == null; i--) {
                if (layers.elementAt(i) instanceof ItemArrays) {
                    menu = (Displayable2) layers.elementAt(i);
                }
            }
        }
        if (menu != null) {
            close(menu);
        } else if (hasPopup()) {
            closePopup();
        } else {
            AppContext.getInstance().goBack();
        }
    }

    /** The slide with which the next page comes in: 0 none, 1 from the right, 2 from the left. */
    public void setTransition(int transition) {
        this.transition = transition;
    }

    public void refresh() {
        repaint();
    }

    /**
     * Repaints the target after the delay, with its paintMode set to mode for that paint (1 a
     * scrolling text, 2 a cursor blink). A newer request for the same target replaces the older.
     */
    public void schedule(int delay, final Object target, final int mode) {
        TimerTask task = new TimerTask() {
            public void run() {
                scheduled.remove(target);
                if (target instanceof Component) {
                    ((Component) target).paintMode = mode;
                }
                repaint();
                serviceRepaints();
                if (target instanceof Component) {
                    ((Component) target).paintMode = 0;
                }
            }
        };
        TimerTask old = (TimerTask) scheduled.put(target, task);
        if (old != null) {
            old.cancel();
        }
        timer.schedule(task, delay > 0 ? delay : 1);
    }

    /** Cancels the scheduled repaint of the target. */
    public void unregister(Object target) {
        TimerTask old = (TimerTask) scheduled.remove(target);
        if (old != null) {
            old.cancel();
        }
    }

    /** Ends the multi-tap character being typed in the focused text field. */
    public void commitInput() {
        BaseScreen screen = getCurrentScreen();
        if (screen != null && screen.getFocused() instanceof TextEditorBase) {
            ((TextEditorBase) screen.getFocused()).lastKeyTime = 0;
        }
    }

    /** Shows a native screen (the phone's own text box) instead of the canvas. */
    public void setCurrent(Displayable displayable) {
        if (Main.instance != null) {
            Display.getDisplay(Main.instance).setCurrent(displayable);
        }
    }

    /** Shows the canvas again. */
    public void showCanvas() {
        setCurrent(this);
        refresh();
    }

    /** The application resumes after a pause: the page learns it is shown again. */
    public void resume() {
        if (page != null) {
            page.onScreenChanged(page, true, 3);
        }
        refresh();
    }

    public static int[] saveClip(Graphics g) {
        return new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
    }

    public static void restoreClip(Graphics g, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    protected void paint(Graphics g) {
        Displayable2 top = getCurrent();
        if (top == null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        g.setClip(0, 0, getWidth(), getHeight());
        // The screen is cleared to the background colour, as screens paint only their panels.
        g.setColor(StyleManager.getColor(-1, 0));
        g.fillRect(0, 0, getWidth(), getHeight());
        if (page != null) {
            g.translate(slideOffset, 0);
            paintItem(g, page);
            g.translate(-slideOffset, 0);
        }
        Object[] over;
        synchronized (layers) {
            over = new Object[layers.size()];
            layers.copyInto(over);
        }
        for (int i = 0; i < over.length; i++) {
            g.setClip(0, 0, getWidth(), getHeight());
            paintItem(g, (Displayable2) over[i]);
        }
        // The soft keys shown are those of the top item that has a command line.
        Command2 bar = null;
        for (int i = over.length - 1; i >= 0 && bar == null; i--) {
            bar = ((Displayable2) over[i]).commandLine;
        }
        if (bar == null && page != null) {
            bar = page.commandLine;
        }
        if (bar != null) {
            g.setClip(0, 0, getWidth(), getHeight());
            bar.paint(g);
        }
        if (slideOffset != 0) {
            slideOffset = slideOffset * 2 / 3;
            if (slideOffset > -8 && slideOffset < 8) {
                slideOffset = 0;
            }
            repaint();
        }
    }

    private static void paintItem(Graphics g, Displayable2 item) {
        if (item.content != null && item.content.isDirty()) {
            item.content.layout();
        }
        item.paint(g);
    }

    /**
     * Gives the key to the top layer or the page: the soft keys to its command line first, other
     * keys to its focused component first.
     */
    public void dispatchKey(int keyCode) {
        Displayable2 top = getCurrent();
        if (top == null) {
            return;
        }
        Command2 bar = top.commandLine;
        boolean softKey = keyCode == -6 || keyCode == -7;
        // A chosen menu item closes its menu and the menus it was opened from.
        Object[] menus = new Object[0];
        if (top instanceof ItemArrays && (keyCode == -5 || keyCode == -6)) {
            synchronized (layers) {
                menus = new Object[layers.size()];
                layers.copyInto(menus);
            }
        }
        if (!(softKey && bar != null && bar.handleKeyPressed(keyCode))) {
            if (!top.handleKeyPressed(keyCode) && !softKey && bar != null) {
                // In a layer, the clear key that the focused component did not use is the back key.
                bar.handleKeyPressed(keyCode == -8 && top != page ? -11 : keyCode);
            }
        }
        for (int i = menus.length - 1; i >= 0; i--) {
            if (menus[i] instanceof ItemArrays) {
                close((Displayable2) menus[i]);
            }
        }
        refresh();
    }

    protected void keyPressed(int keyCode) {
        dispatchKey(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        Displayable2 top = getCurrent();
        if (top != null && !top.handleKeyRepeated(keyCode) && top.commandLine != null) {
            top.commandLine.handleKeyRepeated(keyCode);
        }
        refresh();
    }

    protected void showNotify() {
        refresh();
    }
}
