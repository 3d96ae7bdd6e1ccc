/*
 * Checks equality of two value types: events compare by payload and priority but not by their
 * integer code, and encodings compare by exact, case-sensitive name.
 */
package app.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ValueTypesTest {
    @Test
    public void eventsWithSameValuesAreEqualWhateverTheirCode() {
        AutoValueEvent<String> a = new AutoValueEvent<>(7, "load", Priority.DEFAULT);
        // A code of 7 against null still gives equal events with equal hash codes.
        AutoValueEvent<String> b = new AutoValueEvent<>(null, "load", Priority.DEFAULT);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new AutoValueEvent<>(null, "load", Priority.HIGHEST));
        assertNotEquals(a, new AutoValueEvent<>(null, "save", Priority.DEFAULT));
    }

    @Test
    public void encodingsCompareByCaseSensitiveName() {
        assertEquals(new Encoding("UTF-8"), new Encoding("UTF-8"));
        assertEquals(new Encoding("UTF-8").hashCode(), new Encoding("UTF-8").hashCode());
        assertNotEquals(new Encoding("UTF-8"), new Encoding("utf-8"));
    }
}
