/*
 * Process-wide static state shared by the monitor screens and adapters: lookups keyed by status,
 * device and map id, server address and login settings, a topics list and a loaded flag.
 */
package app.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppState {
    /**
     * Maps a status id to its info; MapLoader and the list adapters read color and sortOrder from
     * it.
     */
    public static Map<String, StatusInfo> statusInfoById = new HashMap<>();
    public static List<PortalItem> portals =new ArrayList<>();
    public static Map<String, MapInfo> groups = new HashMap<>();
    public static Map<String, DeviceInfo> deviceInfoById = new HashMap<>();
    public static Map<String, List<DeviceInfo>> devicesByMap = new HashMap<>();
    public static List<String> mapIds;
    public static boolean loaded = false;
    public static String serverIp;
    public static String serverPort;
    public static String apiKey;
    public static String apiUser;
    public static String account;
    public static String password;
    public static List<String> topics = new ArrayList<>();
    public static String session;
}
