package app.util;

import org.apache.commons.io.output.StringBuilderWriter;

import java.io.File;
import java.io.PrintWriter;

public class LineSeparator
{
    /**
     * Always 0, set first in the static block.
     */
    public static final int a;

    /**
     * Writes one println through a PrintWriter into a StringBuilderWriter so that the platform line
     * separator is produced.
     */
    static
    {
        a = 0;
        final char separatorChar = File.separatorChar;
        final StringBuilderWriter out = new StringBuilderWriter(4);

        // A PrintWriter over a Writer adds no buffer, so println reaches out at once.
        final PrintWriter writer = new PrintWriter(out);
        writer.println();

        final String lineSeparator = out.toString();
        writer.close();
    }
}
