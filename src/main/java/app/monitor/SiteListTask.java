package app.monitor;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the portal list and replaces AppState.portals. It reports its outcome through
 * RefreshTimer.flagOne.
 */
public final class SiteListTask implements Runnable {
    /**
     * The account, address and port are fixed at construction, so a refresh tick's loaders all
     * share one snapshot.
     */
    public final String account;
    public final Context context;
    public final String ip;
    public final String port;

    public SiteListTask(String account, Context context, String ip, String port) {
        super();
        this.account = account;
        this.context = context;
        this.ip = ip;
        this.port = port;
    }

    public void run() {
        String request = "{\"Account\":" + JSONObject.quote(account) + "}";

        // Request type 4 with the same account body as the other requests. The reply is parsed
        // below.
        String response = new ApiClient(context).sendRequest(4, ip, port, request);
        // Stays null when Flag or Content is missing, and is turned into false at the end.
        Boolean flag = null;

        try
        {
            JSONObject mainObj = new JSONObject(response);
            // Both keys are needed; if either is missing, nothing is parsed and the portals are
            // left unchanged.
            if (!mainObj.isNull("Flag") && !mainObj.isNull("Content")) {
                flag = mainObj.getBoolean("Flag");

                if (flag) {
                    ArrayList<PortalItem> portals = new ArrayList<PortalItem>();
                    // Content holds the array as a string, so it is parsed a second time.
                    JSONArray jsonSiteList = new JSONArray(mainObj.getString("Content"));
                    for (int i = 0; i < jsonSiteList.length(); i++) {
                        JSONObject jsonSite = jsonSiteList.getJSONObject(i);
                        // A site missing sid, name or itemList is skipped rather than failing the
                        // load. For example, three sites with one lacking a name give two portals.
                        if (!jsonSite.isNull("sid") && !jsonSite.isNull("name")
                                && !jsonSite.isNull("itemList")) {
                            PortalItem p = new PortalItem();
                            p.sid = jsonSite.getString("sid");
                            p.name = jsonSite.getString("name");
                            ArrayList<String> items = new ArrayList<String>();
                            // itemList is also nested JSON text. Its entries without mapsid are
                            // dropped, and repeated mapsids are all kept.
                            JSONArray jsonItemList = new JSONArray(jsonSite.getString("itemList"));
                            for (int j = 0; j < jsonItemList.length(); j++) {
                                JSONObject jsonItem = jsonItemList.getJSONObject(j);
                                if(!jsonItem.isNull("mapsid")) {
                                    items.add(jsonItem.getString("mapsid"));
                                }
                            }
                            p.deviceIds = items;
                            portals.add(p);
                        }
                    }
                    // The whole list is replaced in one assignment, so readers see either the old
                    // list or the new one. A false Flag leaves the old list.
                    AppState.portals = portals;
                }
            }
        }
        catch (Exception e)
        {
            // A null or non-JSON response, or a malformed entry, ends here. AppState.portals is
            // untouched because the assignment comes last.
            flag = false;
        }

        // flagOne always ends non-null, true or false, so RefreshTimer's wait stops counting on
        // this loader.
        RefreshTimer.flagOne = flag;
        if(flag == null)
            RefreshTimer.flagOne = false;

    }


}
