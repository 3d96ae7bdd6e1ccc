/*
 * A list row of two devices; an odd last row leaves second null.
 */
package app.monitor;

public class DevicePair {
    public AbnormalDeviceItem first, second;
    public DevicePair() {

    }

}
