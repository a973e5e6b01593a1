package unnamed;

/**
 * Makes the labels of the detail rows (the name of a property above its value).
 */
public final class LabelFactory {
    private LabelFactory() {
    }

    /** A full-width, left-aligned label in the small bold font. */
    public static RichTextView create(int id) {
        RichTextView label = new RichTextView(id);
        label.setFont(StyleManager.fontSmallBold);
        label.setAlignment(0, 0);
        label.setFullWidth(true);
        return label;
    }
}
