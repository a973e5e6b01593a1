package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextEntryTest {
    @BeforeClass
    public static void setUp() throws Exception {
        System.setProperty("emoticons", "smile :) :-),sad :( :-(");
        TestDevice.installWithStyles();
    }

    @AfterClass
    public static void tearDown() {
        System.clearProperty("emoticons");
    }

    private static void press(TextEditorBase field, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            field.handleKeyPressed(keys.charAt(i));
        }
    }

    @Test
    public void multiTapCyclesClearDeletesModeKeySwitchesAndHoldGivesDigit() {
        WrappedTextField chat = new WrappedTextField(0, 50, 0, 0);
        press(chat, "2223");
        assertEquals("cd", chat.getText());
        chat.handleKeyPressed(-8);
        assertEquals("c", chat.getText());
        press(chat, "#2");
        assertEquals("cA", chat.getText());
        chat.handleKeyPressed('5');
        chat.handleKeyRepeated('5');
        assertEquals("cA5", chat.getText());

        T9TextField line = new T9TextField(0, 10, 0x20000, 0);
        press(line, "44*");
        assertEquals("h*", line.getText());
        line.handleKeyPressed(-8);
        assertEquals("h", line.getText());
    }

    @Test
    public void modeKeyIntoPhoneModeTogglesPhoneTextInput() {
        TextEditorBase.setT9Active(false);
        WrappedTextField chat = new WrappedTextField(0, 50, 0, 0);
        press(chat, "2###");
        assertFalse(TextEditorBase.isT9Active());
        press(chat, "#");
        assertTrue(TextEditorBase.isT9Active());
        press(chat, "#");
        assertFalse(TextEditorBase.isT9Active());
        press(chat, "3");
        assertEquals("ad", chat.getText());
    }

    /** Keypad text entry: the emulator repeats a shifted '#' instead of pressing it again; it still switches the mode. */
    @Test
    public void repeatOfAnotherKeyIsAPress() {
        WrappedTextField chat = new WrappedTextField(0, 50, 0, 0);
        press(chat, "2");
        chat.handleKeyRepeated('#');
        press(chat, "2");
        assertEquals("aA", chat.getText());
        T9TextField line = new T9TextField(0, 10, 0x20000, 0);
        press(line, "4");
        line.handleKeyRepeated('#');
        press(line, "4");
        assertEquals("gG", line.getText());
    }

    /** Opening a chat: with no filter text the arrows reach the contact list's conversation bar. */
    @Test
    public void emptySearchFieldLeavesLeftAndRightToTheList() {
        final int[] filtered = new int[1];
        SearchField search = new SearchField(0, 20, new ContactListener() {
            public void handleEvent(boolean force) {
                filtered[0]++;
            }
        });
        assertFalse(search.keyPressed(-4));
        assertTrue(search.keyPressed('2'));
        assertTrue(search.keyPressed(-3));
        assertEquals(2, filtered[0]);
    }

    @Test
    public void smileyPickerGivesTheChosenTextAndMessagesFindItsImage() {
        TextDialog picker = new TextDialog("Smileys", 0, new Command2(null, null));
        assertEquals(":)", picker.getText());
        picker.handleKeyPressed(-4);
        assertEquals(":(", picker.getText());
        picker.handleKeyPressed(-4);
        assertEquals(":(", picker.getText());
        EmoticonSet set = EmoticonSet.getInstance(0);
        assertNotNull(set.getEmoticonImage("hi :-( ", 3, 6));
        assertNull(set.getEmoticonImage("hi :-( ", 3, 5));
    }
}
