package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shell of account 0: menus and keys, the exit question, sign-in and its saved data. */
public class ShellTest {
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.memoryRecordStore();
        TestDevice.installWithApp();
    }

    private AppController canvas;

    @Before
    public void page() {
        canvas = AppController.getInstance();
        canvas.hideLayers();
        AppContext.setActiveId(0);
        AppContext.setScreen(0, new MainScreen(0));
    }

    /** Menus: an entry of a submenu runs and closes both menus; the clear key closes a menu. */
    @Test
    public void chosenSubmenuEntryClosesAllMenusAndClearGoesBack() {
        Counter away = new Counter();
        final ItemArrays sub = new ItemArrays(new ButtonPanel[] {new ButtonPanel(away, "Away")});
        ItemArrays main = new ItemArrays(new ButtonPanel[] {new ButtonPanel(new Task(false) {
            public void run() {
                canvas.showMenu(sub, 5);
            }
        }, "User options", -1, 2)});
        canvas.showMenu(main, 5);
        canvas.dispatchKey(-4);
        assertTrue(canvas.getCurrent() == sub);
        canvas.dispatchKey(-5);
        assertEquals(1, away.runs);
        assertFalse(canvas.hasPopup());

        canvas.showMenu(main, 5);
        canvas.dispatchKey(-8);
        assertFalse(canvas.hasPopup());
    }

    /** The own-status submenu of the main menu opens. */
    @Test
    public void ownSubmenuOpens() {
        new MenuCommand(16, 0).run();
        assertTrue(canvas.getCurrent() instanceof ItemArrays);
    }

    /** Exit asks while chats are open, until its "do not show again" box was checked. */
    @Test
    public void exitQuestionStopsOnceTheBoxIsChecked() {
        AppContext.getInstance().setLoggedIn(0, true);
        AppContext.getStore(0).getThread("bob").messages.addElement(
                new StoredMessage("bob", "hi", null, 1000L, true, 0, true, null));
        ChatManager.getInstance().storeMessage("bob", 0);
        assertTrue(AppContext.getInstance().isPendingVisible());
        new UserAction(0, 26).execute();
        assertTrue(canvas.getCurrent() instanceof AlertPanel);
        canvas.dispatchKey(-5);
        canvas.getCurrent().commandLine.rightEntry.runTarget();
        assertFalse(canvas.hasPopup());
        assertFalse(AppContext.getInstance().isPendingVisible());
    }

    /** Back on the picture-name input closes it. */
    @Test
    public void pictureNameBackClosesTheInput() {
        new UserAction(0, 38).execute();
        assertTrue(canvas.getCurrent() instanceof InputScreen);
        canvas.getCurrent().commandLine.rightEntry.runTarget();
        assertFalse(canvas.getCurrent() instanceof InputScreen);
    }

    /** Kept data: the login data come back in a new start; without save password neither it nor auto sign-in. */
    @Test
    public void loginDataSurviveARestart() {
        CommunityController account = new CommunityController(0, null);
        account.setLoginInfo("alice", "secret", true, true, 0);
        account.unregister();
        CommunityController again = new CommunityController(0, null);
        assertEquals("alice", again.getUserName());
        assertEquals("secret", again.getPassword());
        assertTrue(again.isAutoLogin());

        again.setLoginInfo("bob", "pw", false, true, 0);
        again.unregister();
        again = new CommunityController(0, null);
        assertEquals("bob", again.getUserName());
        assertEquals("", again.getPassword());
        assertFalse(again.isAutoLogin());
    }

    /** Cancel on the sign-in progress drops the login and brings the sign-in screen back. */
    @Test
    public void cancelledSignInReturnsToTheSignInScreen() throws Exception {
        ServerSocket silent = new ServerSocket(0);
        System.setProperty("serverURL", "http://127.0.0.1:" + silent.getLocalPort() + "/wv");
        AppContext.getCommunity(0).setLoginInfo("alice", "secret", false, false, 0);
        new UserAction(0, 2).execute();
        assertTrue(AppContext.getScreen(0) instanceof AlertScreen);
        new UserAction(0, 5).execute();
        assertTrue(AppContext.getScreen(0) instanceof SignInScreen);
    }

    /** Sign-in: a domain chosen in the pop-up list clears the password typed for the other one. */
    @Test
    public void otherDomainClearsThePassword() throws Exception {
        System.setProperty("displayDomainsField", "true");
        System.setProperty("domains", "@example.com,@other.org");
        AppContext.getCommunity(0).setLoginInfo("", "", false, false, 0);
        SignInScreen screen = new SignInScreen(0);
        AppContext.setScreen(0, screen);
        Field field = SignInScreen.class.getDeclaredField("passwordField");
        field.setAccessible(true);
        UsernameItem password = (UsernameItem) field.get(screen);
        password.setText("secret");
        canvas.dispatchKey(-5);
        canvas.paint(Image.createImage(240, 320).getGraphics());
        canvas.dispatchKey(-2);
        canvas.dispatchKey(-5);
        assertEquals("", password.getText());
        System.clearProperty("displayDomainsField");
        System.clearProperty("domains");
    }
}
