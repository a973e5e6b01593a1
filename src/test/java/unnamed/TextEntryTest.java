/*
 * Tests of keypad text entry in the chat field and the single-line field, plus the search field
 * and the smiley picker. The class set-up sets the "emoticons" property before styles load and
 * tear-down clears it; press() feeds characters as single key presses. Mode changes go through the
 * static T9 state of TextEditorBase, which tests share, so the test that checks it sets it first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.field;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextEntryTest {
    @BeforeClass
    public static void setUp() throws Exception {
        // Entries are comma separated, each a name followed by its codes; the picker test below
        // expects ":)" first and ":(" next.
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
        // Three taps on 2 cycle a-b-c, then key 3 commits "c" and starts "d".
        press(chat, "2223");
        assertEquals("cd", chat.getText());
        // Key code -8 deletes the last character.
        chat.handleKeyPressed(-8);
        assertEquals("c", chat.getText());
        // '#' switches to upper case, so the next 2 gives "A".
        press(chat, "#2");
        assertEquals("cA", chat.getText());
        chat.handleKeyPressed('5');
        // A press followed by a repeat of the same key replaces the tapped letter with the digit.
        chat.handleKeyRepeated('5');
        assertEquals("cA5", chat.getText());

        T9TextField line = new T9TextField(0, 10, 0x20000, 0);
        // Two taps on 4 give "h" and '*' goes in as itself.
        press(line, "44*");
        assertEquals("h*", line.getText());
        line.handleKeyPressed(-8);
        assertEquals("h", line.getText());
    }

    @Test
    public void modeKeyIntoPhoneModeTogglesPhoneTextInput() {
        // The T9 flag is static, so it is reset for this test.
        TextEditorBase.setT9Active(false);
        WrappedTextField chat = new WrappedTextField(0, 50, 0, 0);
        // Three '#' presses after typing leave T9 off, the fourth turns it on and the fifth off
        // again; the final 3 then still adds lower-case "d" after "a".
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
        // A repeat of a key other than the last one pressed acts as a press, so '#' switches to
        // upper case and the next 2 starts a new "A" instead of cycling "a".
        chat.handleKeyRepeated('#');
        press(chat, "2");
        assertEquals("aA", chat.getText());
        T9TextField line = new T9TextField(0, 10, 0x20000, 0);
        press(line, "4");
        line.handleKeyRepeated('#');
        press(line, "4");
        assertEquals("gG", line.getText());
    }

    /** Keypad text entry: a digit held on a full field with the cursor at its start leaves the text as it is. */
    @Test
    public void heldDigitOnAFullFieldWithTheCursorAtTheStart() {
        // With room for two characters, "23" fills the field and two -3 presses take the cursor to
        // its start, where the held 5 must change nothing.
        WrappedTextField chat = new WrappedTextField(0, 2, 0, 0);
        T9TextField line = new T9TextField(0, 2, 0x20000, 0);
        for (TextEditorBase field : new TextEditorBase[] {chat, line}) {
            press(field, "23");
            field.handleKeyPressed(-3);
            field.handleKeyPressed(-3);
            field.handleKeyPressed('5');
            field.handleKeyRepeated('5');
            assertEquals("ad", field.getText());
        }
    }

    /** Keypad text entry: the same key again after the cursor went to the start has no character to cycle. */
    @Test
    public void sameKeyAfterTheCursorWentToTheStart() {
        WrappedTextField chat = new WrappedTextField(0, 50, 0, 0);
        T9TextField line = new T9TextField(0, 10, 0x20000, 0);
        for (TextEditorBase field : new TextEditorBase[] {chat, line}) {
            press(field, "2");
            // With the cursor before the "a", the next 2 neither cycles it to "b" nor adds a
            // character.
            field.moveCursor(-1);
            press(field, "2");
            assertEquals("a", field.getText());
        }
    }

    /** Sign-in fields: moving the cursor through a name longer than the field shows only what fits. */
    @Test
    public void cursorThroughALongNameKeepsTheShownPartInTheField() throws Exception {
        T9TextField line = new T9TextField(0, 64, 0x20000, 0);
        // Bounds and one paint give the field a width, which the view range below depends on.
        line.setBounds(0, 0, 240, line.getHeight());
        line.paint(Image.createImage(240, 40).getGraphics());
        // Alternating 6 and 5 makes each press a new key, so every press adds a letter.
        press(line, "65656565656565656565656565656565656565656565");
        String name = line.getText();
        for (int step = -1; step <= 1; step += 2) {
            // The cursor walks to the start and then to the end; at each step the shown range,
            // viewStart to viewEnd inclusive, hence the +1, must fit in textWidth.
            while (line.moveCursor(step)) {
                int start = (Integer) field(line, "viewStart"), end = (Integer) field(line, "viewEnd");
                assertTrue(StyleManager.fontTextEntry.substringWidth(name, start, end - start + 1) <= (Integer) field(line, "textWidth"));
            }
        }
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
        // With no text, -4 is not consumed so the list can take it; once text exists, -3 is
        // consumed.
        assertFalse(search.keyPressed(-4));
        assertTrue(search.keyPressed('2'));
        assertTrue(search.keyPressed(-3));
        // The listener ran twice, once for the typed key and once for the arrow.
        assertEquals(2, filtered[0]);
    }

    @Test
    public void smileyPickerGivesTheChosenTextAndMessagesFindItsImage() {
        // The picker shows the first smiley's first code; -4 moves to the next, and at the last
        // one it stays.
        TextDialog picker = new TextDialog("Smileys", 0, new Command2(null, null));
        assertEquals(":)", picker.getText());
        picker.handleKeyPressed(-4);
        assertEquals(":(", picker.getText());
        picker.handleKeyPressed(-4);
        assertEquals(":(", picker.getText());
        EmoticonSet set = EmoticonSet.getInstance(0);
        // Start and end bound the code, end exclusive: 3 to 6 is ":-(", while 3 to 5 is only ":-"
        // and finds no image.
        assertNotNull(set.getEmoticonImage("hi :-( ", 3, 6));
        assertNull(set.getEmoticonImage("hi :-( ", 3, 5));
    }
}
