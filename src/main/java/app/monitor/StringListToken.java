package app.monitor;

import com.selletra.powerpanelenterprise.MainActivity;

import java.util.ArrayList;

/**
 * Typed subclass carrying the ArrayList<String> type; the activity argument is unused.
 */
public class StringListToken extends b.c.c.b0.a_2<ArrayList<String>> {
    public StringListToken(MainActivity activity) { }
}
