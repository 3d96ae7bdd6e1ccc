package d.a.a.a;

import d.a.a.a.c.a_2;

import java.io.File;
import java.io.PrintWriter;

public class b_2
{
    public static final int a;

    /**
     * Writes one println through a PrintWriter into an a_2 instance so that the platform line
     * separator is produced.
     */
    static
    {
        a = 0;
        final char separatorChar = File.separatorChar;
        final a_2 out = new a_2(4);

        final PrintWriter writer = new PrintWriter(out);
        writer.println();

        final String lineSeparator = out.toString();
        writer.close();
    }
}
