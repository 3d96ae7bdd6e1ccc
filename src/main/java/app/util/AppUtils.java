/*
 * Stateless static helpers: a linear coordinate transform, layout inflation, and small string
 * builders that append pieces and return the builder's full text, some also logging it. Builders
 * passed in are changed in place, so any earlier content stays at the front of the result.
 */
package app.util;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class AppUtils {
    /**
     * Moves val from a space starting at origin into one starting at target, with scaling. For
     * example, val 150, origin 100, scale 0.5 and target 20 give (150-100)*0.5+20 = 45.
     */
    public static float scaleValue(float val, float origin, float scale, float target) {
        return (val - origin) * scale + target;
    }

    /**
     * Uses parent only for its Context; root and attachToRoot go straight to LayoutInflater, so
     * passing false returns the inflated view unattached.
     */
    public static View inflateView(ViewGroup parent, int layoutId, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attachToRoot);
    }

    public static StringBuilder newBuilder(String initial) {
        StringBuilder builder = new StringBuilder();
        builder.append(initial);
        return builder;
    }

    /**
     * Appends the fragment's toString() to builder and logs the whole text at debug level under
     * tag.
     */
    public static void logDebug(StringBuilder builder, Fragment fragment, String tag) {
        builder.append(fragment);
        Log.d(tag, builder.toString());
    }

    /**
     * Appends first, separator and second, then logs the builder's full text as a warning.
     */
    public static void logWarning(StringBuilder builder, String first, String separator, String second, String tag) {
        builder.append(first);
        builder.append(separator);
        builder.append(second);
        Log.w(tag, builder.toString());
    }

    /**
     * Returns the list's element at index; the enum constant and size are not used. list.get
     * still throws for an index outside the list.
     */
    public static Object getListItem(Enum<?> enumValue, int size, List list, int index) {
        return list.get(index);
    }

    public static String describeRecyclerView(RecyclerView recyclerView, StringBuilder builder) {
        // Appends the view, adapter, layout manager and context, each through toString(), and
        // returns everything the builder holds.
        builder.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:" + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        return builder.toString();
    }

    /**
     * Plain concatenation, so a null fragment prints as "null".
     */
    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concat(String prefix, String suffix) {
        return prefix + suffix;
    }

    public static String concatThree(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * Returns everything the builder holds, not just the two pieces. FetchDevicesTask starts it
     * with {"Account": and appends the quoted account and a closing brace.
     */
    public static String appendTwo(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String appendThree(StringBuilder builder, String first, String second, String third) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        return builder.toString();
    }

    /**
     * Adds the parser's current position description and the suffix, then returns the builder's
     * full text.
     */
    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }
}
