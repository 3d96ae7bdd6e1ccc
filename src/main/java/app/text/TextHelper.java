package app.text;

/**
 * Options for reading text; none are set by default.
 */
public class TextHelper {
    public static final int FLAGS = 0;
}
