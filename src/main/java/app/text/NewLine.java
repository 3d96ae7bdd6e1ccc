package app.text;

/**
 * Line-ending options for reading text; none are set by default.
 */
public class NewLine {
    public static final int FLAGS_NONE = 0;
}
