/*
 * Gson TypeToken subclass that keeps the generic type ArrayList<String> available at runtime for
 * deserialization.
 */
package app.monitor;

import com.selletra.powerpanelenterprise.MainActivity;

import java.util.ArrayList;

public class StringListToken extends com.google.gson.reflect.TypeToken<ArrayList<String>> {
    public StringListToken(MainActivity activity) { }
}
