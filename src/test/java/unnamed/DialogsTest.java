/*
 * Drives the Dialogs queue and AppController's front displayable through several dialog flows:
 * queued alerts and quiet dialogs, the busy panel, the authorization pop-up, the sign-in error,
 * the server-close notice and the add-contact prompt. Account 0's session is a reflective Proxy
 * that records each call's name and first argument. AppContext's stores and communities arrays are
 * patched by reflection so the code under test reaches that Proxy.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DialogsTest {
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.installWithStyles();
    }

    /**
     * Dismissing dialogs for ids -1 and 0 and hiding layers runs before each test, so no dialog is
     * left in front from an earlier one.
     */
    @Before
    public void clean() {
        Dialogs.getInstance().dismiss(-1);
        Dialogs.getInstance().dismiss(0);
        AppController.getInstance().hideLayers();
    }

    /**
     * The command line's left entry, "OK", runs the given task, and the tests press it with
     * leftEntry.runTarget.
     */
    private static Hashtable dialog(String text, Task ok) {
        Hashtable data = new Hashtable();
        data.put("title", "T");
        data.put("text", text);
        data.put("cmdLine", new Command2(new MenuEntry("OK", ok), null));
        return data;
    }

    /**
     * The displayable in front, which the asserts compare to tell which dialog is shown.
     */
    private static Displayable2 top() {
        return AppController.getInstance().getCurrent();
    }

    /**
     * An alert comes in front of the shown dialog, a quiet one waits behind; a soft key runs
     * its task and closes its dialog, and the next one comes up.
     */
    @Test
    public void dialogsQueueAndCloseWhenAnswered() {
        int id = -1;
        Dialogs dialogs = Dialogs.getInstance();
        Counter first = new Counter();
        Counter quiet = new Counter();
        Counter alert = new Counter();
        // Shown with 16 and true, the first dialog comes up at once as an AlertPanel.
        dialogs.show(id, 16, true, dialog("first", first));
        Displayable2 firstPanel = top();
        assertTrue(firstPanel instanceof AlertPanel);
        // Shown with false, this dialog does not replace the first one; it waits behind it.
        dialogs.show(id, 32, false, dialog("quiet", quiet));
        assertSame(firstPanel, top());
        // Shown with 8 and true, this dialog goes in front of the first one.
        dialogs.show(id, 8, true, dialog("alert", alert));
        Displayable2 alertPanel = top();
        assertNotSame(firstPanel, alertPanel);

        // runTarget returns true and runs the alert's task once; the alert then closes and the
        // first dialog is back in front.
        assertTrue(alertPanel.commandLine.leftEntry.runTarget());
        assertEquals(1, alert.runs);
        assertSame(firstPanel, top());
        assertTrue(top().commandLine.leftEntry.runTarget());
        assertEquals(1, first.runs);
        Displayable2 quietPanel = top();
        assertTrue(quietPanel instanceof AlertPanel);
        // remove drops the waiting quiet dialog without running its task, and no AlertPanel stays
        // in front.
        dialogs.remove(id);
        assertEquals(0, quiet.runs);
        assertTrue(!(top() instanceof AlertPanel));
    }

    /** The busy panel shows while a screen opens and goes when a screen is shown. */
    @Test
    public void busyPanelGoesWhenTheScreenIsShown() {
        Dialogs dialogs = Dialogs.getInstance();
        // setProgress with true puts the busy panel up for id -1, and resume(-1) takes it down
        // again.
        dialogs.setProgress(-1, true);
        assertTrue(top() instanceof AlertPanel);
        dialogs.resume(-1);
        assertTrue(!(top() instanceof AlertPanel));
    }

    /** The session calls of account 0: method name and first argument. */
    private static final Vector calls = new Vector();

    /** An account 0 whose session has bob's authorization request pending. */
    private static PreferenceStore account() throws Exception {
        // The Proxy answers every PreferenceStore method. filter returns a one-row Vector holding
        // bob, and getKeyAt returns "Wrong password". Boolean methods return true only for
        // isPendingContact, int methods return 403, and anything else returns null. Each call is
        // first recorded in calls, for example as "addContact carol".
        PreferenceStore store = (PreferenceStore) Proxy.newProxyInstance(DialogsTest.class.getClassLoader(),
                new Class[] {PreferenceStore.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        Class type = m.getReturnType();
                        calls.addElement(m.getName() + (args != null && args.length > 0 ? " " + args[0] : ""));
                        if (m.getName().equals("filter")) {
                            Contact2 bob = new Contact2();
                            bob.id = "bob";
                            Vector rows = new Vector();
                            rows.addElement(bob);
                            return rows;
                        }
                        if (m.getName().equals("getKeyAt")) {
                            return "Wrong password";
                        }
                        return type == boolean.class ? (Object) Boolean.valueOf(m.getName().equals("isPendingContact"))
                                : type == int.class ? (Object) new Integer(403) : null;
                    }
                });
        // Slot 0 of AppContext's private static stores array is overwritten, so account 0 uses the
        // Proxy, and setActiveId(0) makes it the active account.
        Field stores = AppContext.class.getDeclaredField("stores");
        stores.setAccessible(true);
        ((PreferenceStore[]) stores.get(null))[0] = store;
        AppContext.setActiveId(0);
        return store;
    }

    /** Someone asks to add me: the authorization request pop-up's key opens the accept/reject menu and the pop-up goes. */
    @Test
    public void authorizationRequestOpensItsMenu() throws Exception {
        account();
        // Because isPendingContact answers true and filter returns bob, this call brings up the
        // pop-up for bob's request.
        Dialogs.getInstance().show(0, 2, null);
        Displayable2 panel = top();
        assertTrue(panel instanceof AlertPanel);
        // The left key opens an ItemArrays menu in front of everything else.
        assertTrue(panel.commandLine.leftEntry.runTarget());
        assertTrue(top() instanceof ItemArrays);
        AppController.getInstance().closePopup();
        assertTrue(!(top() instanceof AlertPanel));
    }

    private static CommunityController controller() throws Exception {
        // The proxied account is wrapped in a CommunityController and placed in slot 0 of
        // AppContext's communities array in the same way, so lookups of account 0's controller
        // find it.
        CommunityController account = new CommunityController(0, account());
        Field communities = AppContext.class.getDeclaredField("communities");
        communities.setAccessible(true);
        ((CommunityController[]) communities.get(null))[0] = account;
        return account;
    }

    /** Sign-in: a refused sign-in (403) shows the error dialog over the sign-in screen. */
    @Test
    public void loginErrorShowsItsDialog() throws Exception {
        // Every int the Proxy returns is 403, the code the test's description gives for a refused
        // sign-in.
        controller().onLoginError(1);
        assertTrue(top() instanceof AlertPanel);
        assertTrue(AppController.getInstance().getActiveScreen() instanceof SignInScreen);
        assertTrue(top().commandLine.leftEntry.runTarget());
        assertTrue(!(top() instanceof AlertPanel));
    }

    /** The server closed the session: a notice over the sign-in screen, whose OK leaves it there. */
    @Test
    public void serverClosedNoticeLeadsToSignIn() throws Exception {
        controller().onCloseByServer();
        assertTrue(top() instanceof AlertPanel);
        assertTrue(top().commandLine.leftEntry.runTarget());
        assertTrue(!(top() instanceof AlertPanel));
        assertTrue(AppController.getInstance().getActiveScreen() instanceof SignInScreen);
    }

    /** Adding a contact: the add-contact prompt asks the session to add the typed ID. */
    @Test
    public void addContactPromptSendsTheEntry() throws Exception {
        controller();
        PromptScreen prompt = new PromptScreen(0, PromptScreen.ADD_CONTACT_PROMPT);
        // The prompt's private field is reached by reflection so that "carol" can be typed into
        // it.
        Field field = PromptScreen.class.getDeclaredField("field");
        field.setAccessible(true);
        ((UsernameItem) field.get(prompt)).setText("carol");
        // calls is cleared just before OK, so the assert sees only the calls the command makes;
        // passing calls.toString as the message shows what was recorded if the assert fails.
        calls.removeAllElements();
        prompt.onCommand("OK");
        assertTrue(calls.toString(), calls.contains("addContact carol"));
    }
}
