/*
 * Single-line text entry screen: a title bar stacked above a list holding one T9 text field, with
 * the pair pushed down so that its bottom meets Command2.cmdlineY. setText, getText and
 * setEditable pass straight through to the field, and keepsFocus always returns true.
 */
package unnamed;

public final class InputScreen extends BaseWidget {
    private T9TextField textField;
    private TitleBar label;
    private int contentHeight;
    private int gap;
    
    private static int screenWidth = StyleManager.screenWidth;

    public InputScreen(int accountId, String title, Command2 cmd) {
        super(accountId, cmd);

        label = new TitleBar(title);
        label.setPadding(StyleManager.titleMarginTop,
        		StyleManager.titleMarginLeft,
        		StyleManager.titleMarginTop,
                StyleManager.titleMarginLeft);
        label.setFont(StyleManager.fontTitleBar);
        label.setTextColor(0xFFFFFF);
        label.setColor(StyleManager.getColor(accountId, 2));

        textField = new T9TextField(accountId, 64,
                                   0, 0);
        int y = 0;
        y += textField.getHeight();

        ItemList list =
                new ItemList(new BackgroundPainter(accountId, 4));

        // The stacked height of title and field.
        contentHeight = label.getHeight() + y;
        // gap is the free space above the title; e.g. cmdlineY 200, a title of 20 and a field of
        // 30 give gap 150, so the field ends at 200.
        gap = Command2.cmdlineY - contentHeight;

        label.setWidth(screenWidth);
        label.setPosition(0, gap);
        list.setBounds(0, label.getHeight() + gap, screenWidth, y);
        list.setItems(new Component [] { textField });

        content = new Component();
        content.setItems(new Component [] { label, list });
        setFocus(list);
        content.layout();
    }

    public final boolean keepsFocus() {
        return true;
    }

    public final int getRowSize() {
        return 0;
    }

    public final void setText(String text) {
        textField.commitText(text, true);
    }

    public final String getText() {
        return textField.getText();
    }

    public final void setEditable(boolean enable) {
        textField.setReady(enable);
    }

}
