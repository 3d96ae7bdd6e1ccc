/*
 * Builds a two-tab dashboard from shared data in AppState. One tab lists floor maps, each with its
 * worst device status and trap totals; the other lists non-Rack devices whose status is not
 * "Normal". onCreateView binds the views, resets both sort choices to Status and fills the
 * floor-map tab. Afterwards switchTab and the "refreshDashboard" local broadcast re-run the
 * populate methods of whichever tab selectedTab names. Each tab pairs a list builder with a
 * status-bar builder, which turns per-status counts into proportional colored segments plus a
 * wrapping legend. populateFloorMapStatusBar counts floorMapItems, so populateFloorMapList has to
 * run before it.
 */
package app.monitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import com.selletra.powerpanelenterprise.PortalListActivity;
import com.selletra.powerpanelenterprise.PortalMapDetailActivity;
import com.selletra.powerpanelenterpriseapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DashboardFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach. The portal item click handlers start activities
     * through this field, so those taps need the fragment to still be attached.
     */
    public Activity hostActivity;
    public View rootView;
    public RelativeLayout floorMapSelect;
    public TextView floorMapSelectText;
    public View floorMapSelectLine;
    public RelativeLayout floorMapView;
    public RelativeLayout abnormalDevicesSelect;
    public TextView abnormalDevicesSelectText;
    public View abnormalDevicesSelectLine;
    public RelativeLayout abnormalDevicesView;
    public RelativeLayout portalInfoView;
    public TextView portalTotalCounter;
    public TextView seeAllTextView;
    public ImageView portalArrow;
    public RelativeLayout portalItem1View;
    public TextView portalItem1Text;
    public TextView portalItem1Counter;
    public RelativeLayout portalItem2View;
    public TextView portalItem2Text;
    public TextView portalItem2Counter;
    public TextView floorMapTotalCounter;
    public ImageView floorMapSortButton;
    public LinearLayout floorMapStatusBar;
    public LinearLayout floorMapStatusNameLayout;
    public RecyclerView floorMapList;

    public LinearLayout abnormalDevicesStatusBar;
    public LinearLayout abnormalDevicesStatusNameLayout;
    public TextView abnormalDevicesTotalCounter;
    public ImageView abnormalDevicesSortButton;
    public RecyclerView abnormalDevicesList;

    /**
     * The list builders and the sort dialog read `first` for each tab. Status and Name each pick a
     * comparator, and any other value leaves the list in the order it was built. onCreateView sets
     * both to Status every time the view is created, so an earlier choice does not survive a view
     * rebuild.
     */
    public NodePair floorMapSortState = new NodePair();
    public NodePair abnormalSortState = new NodePair();

    /**
     * Decides which tab switchTab treats as current, which populate methods the refresh receiver
     * calls, and which sort state the dialog highlights.
     */
    public MapViewMode selectedTab;
    /**
     * Rebuilt from AppState by populateFloorMapList and counted by populateFloorMapStatusBar. Each
     * new FloorMapAdapter is handed this same list instance.
     */
    public List<FloorMapItem> floorMapItems = new ArrayList();
    /**
     * Holds one entry per abnormal device per map it appears on, so it can be longer than the
     * abnormal count shown in the header.
     */
    public List<AbnormalDeviceItem> abnormalItems = new ArrayList();
    public BroadcastReceiver refreshReceiver;
    public BroadcastReceiver registeredRefreshReceiver;

    public DashboardFragment() {
        new ArrayList<>();
        selectedTab = MapViewMode.FloorMap;
        // Refreshes only the tab that is showing. The other tab is rebuilt only when switchTab
        // opens it, so a broadcast received on the floor-map tab leaves the abnormal list as it
        // was until then.
        refreshReceiver = new BroadcastReceiver() {
            @Override // android.content.BroadcastReceiver
            public void onReceive(Context context, Intent intent) {
                if (selectedTab == MapViewMode.FloorMap) {
                    populatePortals();
                    populateFloorMapList();
                    populateFloorMapStatusBar();
                    return;
                }
                populateAbnormalDevices();
                populateAbnormalStatusBar();
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes an Activity host a precondition; any other Context fails here with
        // ClassCastException.
        hostActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, and therefore before onCreateView inflates the dashboard
        // layout.
        LocaleHelper.applyLanguage(getContext());
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void setUserVisibleHint(boolean flag) {
        super.setUserVisibleHint(flag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // The starting visibility and tab colors set below match selectedTab being FloorMap, which
        // is set again before the first populate calls.
        floorMapView = rootView.findViewById(R.id.floorMapView);
        floorMapView.setVisibility(View.VISIBLE);

        abnormalDevicesView = rootView.findViewById(R.id.abnormalDevicesView);
        abnormalDevicesView.setVisibility(View.GONE);

        floorMapSelect = rootView.findViewById(R.id.floorMapSelect);
        floorMapSelect.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                switchTab(DashboardFragment.this, MapViewMode.FloorMap);
            }
        });
        floorMapSelectText = rootView.findViewById(R.id.floorMapSelectText);
        floorMapSelectText.setTextColor(getResources().getColor(R.color.subTabSelectedTextColor));
        floorMapSelectLine = rootView.findViewById(R.id.floorMapSelectLine);
        floorMapSelectLine.setBackgroundColor(getResources().getColor(R.color.mainColor));

        abnormalDevicesSelect = rootView.findViewById(R.id.abnormalDevicesSelect);
        abnormalDevicesSelect.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                switchTab(DashboardFragment.this, MapViewMode.AbnormalDevices);
            }
        });
        abnormalDevicesSelectText = rootView.findViewById(R.id.abnormalDevicesSelectText);
        abnormalDevicesSelectText.setTextColor(getResources().getColor(R.color.subTabUnSelectedTextColor));
        abnormalDevicesSelectLine = rootView.findViewById(R.id.abnormalDevicesSelectLine);
        abnormalDevicesSelectLine.setBackgroundColor(getResources().getColor(R.color.white));

        portalInfoView = rootView.findViewById(R.id.portalInfoView);
        portalTotalCounter = rootView.findViewById(R.id.portalTotalCounterTextView);

        // The "see all" text and the arrow open the same portal list screen. populatePortals shows
        // them only when there are more than two portals.
        seeAllTextView = rootView.findViewById(R.id.seeAllTextView);
        seeAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Intent portalMonitorListIntent = new Intent();
                portalMonitorListIntent.setClass(v.getContext(), PortalListActivity.class);
                startActivity(portalMonitorListIntent);
            }
        });

        portalArrow = rootView.findViewById(R.id.portalArrow);
        portalArrow.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Intent portalMonitorListIntent = new Intent();
                portalMonitorListIntent.setClass(v.getContext(), PortalListActivity.class);
                startActivity(portalMonitorListIntent);
            }
        });

        portalItem1View = rootView.findViewById(R.id.portalItem1View);
        // The GradientDrawable cast below requires this drawable resource to inflate as a
        // GradientDrawable; otherwise it throws ClassCastException. setColor then sets the fill to
        // white.
        portalItem1View.setBackgroundResource(R.drawable.shape_corner_white_bg_gray_bd_5);
        GradientDrawable item1Background = (GradientDrawable) portalItem1View.getBackground();
        item1Background.setColor(Color.WHITE);
        portalItem1Text = rootView.findViewById(R.id.portalItem1TextView);
        portalItem1Counter = rootView.findViewById(R.id.portalItem1CounterTextView);

        portalItem2Text = rootView.findViewById(R.id.portalItem2TextView);
        portalItem2Counter = rootView.findViewById(R.id.portalItem2CounterTextView);
        portalItem2View = rootView.findViewById(R.id.portalItem2View);
        portalItem2View.setBackgroundResource(R.drawable.shape_corner_white_bg_gray_bd_5);
        GradientDrawable item2Background = (GradientDrawable) portalItem2View.getBackground();
        item2Background.setColor(Color.WHITE);

        floorMapTotalCounter = rootView.findViewById(R.id.floorMapTotalCounterTextView);
        // Both tabs' sort buttons open the same dialog. showSortDialog looks at selectedTab to
        // decide which tab's sort state it displays.
        floorMapSortButton = rootView.findViewById(R.id.floorMapSortBtn);
        floorMapSortButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                showSortDialog(DashboardFragment.this, rootView.getContext());
            }
        });
        floorMapStatusBar = rootView.findViewById(R.id.floorMapStatusBar);
        floorMapStatusNameLayout = rootView.findViewById(R.id.floorMapStatusNameLayout);
        floorMapList = rootView.findViewById(R.id.floorMapListView);

        abnormalDevicesStatusBar = rootView.findViewById(R.id.abnormalDevicesStatusBar);
        abnormalDevicesStatusNameLayout = rootView.findViewById(R.id.abnormalDevicesStatusNameLayout);
        abnormalDevicesTotalCounter = rootView.findViewById(R.id.abnormalDevicesTotalCounterTextView);
        abnormalDevicesSortButton = rootView.findViewById(R.id.abnormalDevicesSortBtn);
        abnormalDevicesSortButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                showSortDialog(DashboardFragment.this, rootView.getContext());
            }
        });
        abnormalDevicesList = rootView.findViewById(R.id.abnormalDevicesListView);

        // Every new view resets the tab to FloorMap and both sort orders to Status, then fills
        // only the floor-map tab. The abnormal tab is first filled when switchTab opens it.
        selectedTab = MapViewMode.FloorMap;
        floorMapSortState.second = SortType.Status;
        floorMapSortState.first = SortType.Status;
        abnormalSortState.second = SortType.Status;
        abnormalSortState.first = SortType.Status;
        populatePortals();
        populateFloorMapList();
        populateFloorMapStatusBar();
        // The receiver object is kept in its own field so onDetach() unregisters exactly the instance
        // registered here.
        registeredRefreshReceiver = refreshReceiver;
        // The receiver reacts only to local broadcasts with the action "refreshDashboard", from
        // here until onDetach removes it.
        LocalBroadcastManager.getInstance(rootView.getContext())
                .registerReceiver(registeredRefreshReceiver, new IntentFilter("refreshDashboard"));
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostActivity = null;
        // This unregisters through rootView's context, so rootView must still be set when onDetach()
        // runs.
        LocalBroadcastManager.getInstance(rootView.getContext()).unregisterReceiver(registeredRefreshReceiver);
    }

    /**
     * Takes the fragment as an argument. Asking for the tab that is already selected does nothing,
     * not even a refresh. Otherwise it swaps the highlighted tab text and underline colors and the
     * visible panel, then rebuilds the newly shown tab from AppState.
     */
    public static void switchTab(DashboardFragment fragment, MapViewMode mode) {
        if (mode == MapViewMode.FloorMap && mode != fragment.selectedTab) {
            fragment.selectedTab = MapViewMode.FloorMap;
            fragment.floorMapSelectText.setTextColor(fragment.getResources().getColor(R.color.subTabSelectedTextColor));
            fragment.floorMapSelectLine.setBackgroundColor(fragment.getResources().getColor(R.color.mainColor));
            fragment.abnormalDevicesSelectText.setTextColor(fragment.getResources().getColor(R.color.subTabUnSelectedTextColor));
            fragment.abnormalDevicesSelectLine.setBackgroundColor(fragment.getResources().getColor(R.color.white));

            fragment.floorMapView.setVisibility(View.VISIBLE);
            fragment.abnormalDevicesView.setVisibility(View.GONE);
            // Same three calls in the same order as onCreateView and the refresh receiver, so the
            // status bar sees the freshly built floorMapItems.
            fragment.populatePortals();
            fragment.populateFloorMapList();
            fragment.populateFloorMapStatusBar();
        } else if (mode == MapViewMode.AbnormalDevices && mode != fragment.selectedTab) {
            fragment.selectedTab = MapViewMode.AbnormalDevices;
            fragment.floorMapSelectText.setTextColor(fragment.getResources().getColor(R.color.subTabUnSelectedTextColor));
            fragment.floorMapSelectLine.setBackgroundColor(fragment.getResources().getColor(R.color.white));
            fragment.abnormalDevicesSelectText.setTextColor(fragment.getResources().getColor(R.color.subTabSelectedTextColor));
            fragment.abnormalDevicesSelectLine.setBackgroundColor(fragment.getResources().getColor(R.color.mainColor));

            fragment.floorMapView.setVisibility(View.GONE);
            fragment.abnormalDevicesView.setVisibility(View.VISIBLE);
            // populateAbnormalStatusBar reads AppState directly rather than abnormalItems, so
            // these two calls do not depend on each other's order.
            fragment.populateAbnormalDevices();
            fragment.populateAbnormalStatusBar();
        }
    }

    /**
     * This sorts the shared AppState.portals list in place by name, which changes its order for
     * every other reader.
     */
    public final void populatePortals() {
        final List<PortalItem> portals = AppState.portals;
        // String.compareTo is case-sensitive, so uppercase initials sort before lowercase ones:
        // "Zeta" comes before "alpha". A null name throws NullPointerException.
        Collections.sort(portals, new Comparator<PortalItem>() {
            public int compare(PortalItem lhs, PortalItem rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        });

        TextView textView = portalTotalCounter;
        // The header shows the full portal count, for example "(5)", even though this section
        // lists at most two portals.
        StringBuilder counterText = AppUtils.newBuilder("(");
        counterText.append(String.valueOf(portals.size()));
        counterText.append(")");
        textView.setText(counterText.toString());

        // Three cases. With two or more portals, the first two by sorted name are shown; with one,
        // only the first item; with none, the whole portal section is hidden. With 3 portals,
        // items 0 and 1 appear and the see-all link is shown; with exactly 2, the link stays
        // hidden.
        if (portals.size() >= 2) {
            portalInfoView.setVisibility(View.VISIBLE);
            if (portals.size() > 2) {
                seeAllTextView.setVisibility(0);
                portalArrow.setVisibility(0);
            } else {
                seeAllTextView.setVisibility(8);
                portalArrow.setVisibility(8);
            }
            portalItem1View.setVisibility(0);
            portalItem2View.setVisibility(0);
            portalItem1Text.setText(portals.get(0).name);
            // Each item's counter is the size of that portal's deviceIds list, not a count of
            // devices with any particular status.
            portalItem1Counter.setText(String.valueOf(portals.get(0).deviceIds.size()));
            portalItem2Text.setText(portals.get(1).name);
            portalItem2Counter.setText(String.valueOf(portals.get(1).deviceIds.size()));
            // The listeners read portals at click time. Since it is the shared list, a later
            // change to it can change which portal opens.
            portalItem1View.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(v.getContext(), PortalMapDetailActivity.class);
                    // The portal's sid travels to PortalMapDetailActivity as the "portalId" extra.
                    intent.putExtra("portalId", portals.get(0).sid);
                    hostActivity.startActivity(intent);
                }
            });
            portalItem2View.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(v.getContext(), PortalMapDetailActivity.class);
                    intent.putExtra("portalId", portals.get(1).sid);
                    hostActivity.startActivity(intent);
                }
            });
        } else if (portals.size() == 1) {
            portalInfoView.setVisibility(View.VISIBLE);
            seeAllTextView.setVisibility(8);
            portalArrow.setVisibility(8);
            portalItem1View.setVisibility(0);
            portalItem2View.setVisibility(8);
            portalItem1Text.setText(portals.get(0).name);
            portalItem1Counter.setText(String.valueOf(portals.get(0).deviceIds.size()));
            portalItem1View.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(v.getContext(), PortalMapDetailActivity.class);
                    intent.putExtra("portalId", portals.get(0).sid);
                    hostActivity.startActivity(intent);
                }
            });
        } else {
            // Listeners attached by an earlier call stay on the item views, but the views are
            // hidden, so they cannot be tapped.
            portalInfoView.setVisibility(View.GONE);
            seeAllTextView.setVisibility(8);
            portalArrow.setVisibility(8);
            portalItem1View.setVisibility(8);
            portalItem2View.setVisibility(8);
        }
    }

    public final void populateFloorMapList() {
        // Cleared and rebuilt from scratch on each call, so items never pile up across refreshes.
        floorMapItems.clear();
        // AppState.groups yields one FloorMapItem per map. devicesByMap supplies the devices
        // counted for that map, keyed by the same mapId.
        final Map<String, MapInfo> mapInfos = AppState.groups;
        final Map<String, List<DeviceInfo>> devicesByMap = AppState.devicesByMap;
        for (Entry<String, MapInfo> mapInfoEntry : mapInfos.entrySet()) {
            FloorMapItem mapItem = new FloorMapItem();
            // memberCount comes from the map's own deviceIds. deviceCount below counts only
            // non-Rack devices found in devicesByMap, so the two can differ.
            mapItem.mapId = mapInfoEntry.getValue().mapId;
            mapItem.mapName = mapInfoEntry.getValue().mapName;
            mapItem.memberCount = mapInfoEntry.getValue().deviceIds.size();
            mapItem.deviceCount = 0;
            // These defaults remain when none of the map's devices has a status listed in
            // AppState.statusInfoById, including when the map has no entry in devicesByMap.
            mapItem.statusName = "OFF";
            mapItem.statusColor = "#996633";
            mapItem.statusOrder = 11;
            mapItem.severeTrapCount = 0;
            mapItem.warningTrapCount = 0;
            Map<String, StatusTriggerInfo> statusCounts = new HashMap();
            if (devicesByMap.containsKey(mapItem.mapId)) {
                List<DeviceInfo> devices = devicesByMap.get(mapItem.mapId);
                for (int i = 0; i < devices.size(); i++) {
                    DeviceInfo deviceInfo = devices.get(i);
                    // Rack devices are skipped entirely: they add nothing to deviceCount, the
                    // status counts or the trap totals.
                    if (!((DeviceInfo) deviceInfo).type.equals("Rack")) {
                        mapItem.deviceCount = mapItem.deviceCount + 1;
                        if (statusCounts.containsKey(((DeviceInfo) deviceInfo).status)) {
                            statusCounts.get(((DeviceInfo) deviceInfo).status).value = statusCounts.get(((DeviceInfo) deviceInfo).status).value + 1;
                        } else {
                            StatusTriggerInfo statusTriggerInfo = new StatusTriggerInfo();
                            // A status missing from statusInfoById is never stored, so devices
                            // with it are left out of the counts. Each later device with that
                            // status takes this branch again and is left out too.
                            if (AppState.statusInfoById.containsKey(((DeviceInfo) deviceInfo).status)) {
                                statusTriggerInfo.name = ((DeviceInfo) deviceInfo).status;
                                statusTriggerInfo.value = 1;
                                // `unit` carries the status color string and `statusId` the status
                                // sortOrder. The sorts and the status bars read both later.
                                statusTriggerInfo.unit = AppState.statusInfoById.get(deviceInfo.status).color;
                                statusTriggerInfo.statusId = AppState.statusInfoById.get(((DeviceInfo) deviceInfo).status).sortOrder;
                                statusCounts.put(((DeviceInfo) deviceInfo).status, statusTriggerInfo);
                            }
                        }
                        // Each "Warning" or "Severe" string in the device's eventTraps adds one to
                        // the map's matching total, so a device listing "Severe" twice adds two.
                        // Other strings are ignored.
                        Iterator<String> iterator = ((DeviceInfo) deviceInfo).eventTraps.iterator();
                        while (iterator.hasNext()) {
                            String next = iterator.next();
                            if (next.equals("Warning")) {
                                mapItem.warningTrapCount = mapItem.warningTrapCount + 1;
                            } else if (next.equals("Severe")) {
                                mapItem.severeTrapCount = mapItem.severeTrapCount + 1;
                            }
                        }
                    }
                }
            }
            List<StatusTriggerInfo> statusList = new ArrayList();
            for (Entry<String, StatusTriggerInfo> entry : statusCounts.entrySet()) {
                statusList.add(entry.getValue());
            }
            // Ascending sortOrder puts the lowest value first, and that entry gives the map its
            // status. Example: three devices whose statuses have sortOrder 3, 1 and 1 give [order
            // 1 count 2, order 3 count 1], so the map takes the status with sortOrder 1.
            Collections.sort(statusList, new Comparator<StatusTriggerInfo>() {
                public int compare(StatusTriggerInfo lhs, StatusTriggerInfo rhs) {
                    return lhs.statusId.compareTo(rhs.statusId);
                }
            });
            mapItem.statusCounts = statusList;
            if (statusList.size() > 0) {
                mapItem.statusName = mapItem.statusCounts.get(0).name;
                mapItem.statusColor = mapItem.statusCounts.get(0).unit;
                mapItem.statusOrder = mapItem.statusCounts.get(0).statusId;
            }
            // Trap counts are appended after the regular statuses
            if (mapItem.severeTrapCount > 0) {
                StatusTriggerInfo severeTrap = new StatusTriggerInfo();
                // These trap entries are added after the sort, so they sit after every regular
                // status. They have no name, and `unit` holds a marker string rather than a color.
                severeTrap.statusId = 99998;
                severeTrap.unit = "TrapSevere";
                severeTrap.value = mapItem.severeTrapCount;
                mapItem.statusCounts.add(severeTrap);
            }
            if (mapItem.warningTrapCount > 0) {
                StatusTriggerInfo warningTrap = new StatusTriggerInfo();
                warningTrap.statusId = 99999;
                warningTrap.unit = "TrapWarning";
                warningTrap.value = mapItem.warningTrapCount;
                mapItem.statusCounts.add(warningTrap);
            }
            floorMapItems.add(mapItem);
        }
        // Status sorting orders maps by statusOrder ascending, then by Severe total, then by
        // Warning total, then by mapName. Name sorting uses mapName only. Any other sort type
        // keeps the order in which AppState.groups was iterated.
        if (floorMapSortState.first == SortType.Status) {
            Collections.sort(floorMapItems, new Comparator<FloorMapItem>() {
                public int compare(FloorMapItem lhs, FloorMapItem rhs) {
                    // For two maps with status order 2 and Severe counts 3 and 1, the one with 3
                    // comes first because the Severe counts are compared in reverse.
                    return lhs.statusOrder != rhs.statusOrder ? lhs.statusOrder.compareTo(rhs.statusOrder)
                            : lhs.severeTrapCount != rhs.severeTrapCount ? rhs.severeTrapCount.compareTo(lhs.severeTrapCount)
                            : lhs.warningTrapCount != rhs.warningTrapCount ? rhs.warningTrapCount.compareTo(lhs.warningTrapCount)
                            : lhs.mapName.compareTo(rhs.mapName);
                }
            });
        } else if (floorMapSortState.first == SortType.Name) {
            Collections.sort(floorMapItems, new Comparator<FloorMapItem>() {
                public int compare(FloorMapItem lhs, FloorMapItem rhs) {
                    return lhs.mapName.compareTo(rhs.mapName);
                }
            });
        }
        // A new adapter and layout manager are set on every call, so the RecyclerView redraws from
        // the rebuilt list instead of being notified of individual changes.
        FloorMapAdapter floorMapAdapter = new FloorMapAdapter(floorMapItems, getContext(), getActivity());
        floorMapList.setAdapter(floorMapAdapter);
        floorMapList.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    public final void populateAbnormalDevices() {
        abnormalItems.clear();
        final Map<String, MapInfo> mapInfos = AppState.groups;
        final Map<String, DeviceInfo> deviceInfoById = AppState.deviceInfoById;
        // totalCount counts every device in deviceInfoById, including Racks and Normal devices.
        // abnormalCount counts only non-Rack devices whose status is not "Normal". Example: 10
        // devices, of which 2 are Racks and 5 are Normal non-Racks, give the header "(3/10)".
        Integer totalCount = 0;
        // Integer is immutable, so the increments below give each variable its own value even
        // though both start from the same object.
        Integer abnormalCount = totalCount;
        for (Entry<String, DeviceInfo> deviceInfoEntry : deviceInfoById.entrySet()) {
            totalCount = totalCount + 1;
            if (!((DeviceInfo) deviceInfoEntry.getValue()).type.equals("Rack") && !((DeviceInfo) deviceInfoEntry.getValue()).status.equals("Normal")) {
                abnormalCount = abnormalCount + 1;
                // One item is made per entry of the device's mapEventTraps. A device on two maps
                // is therefore listed twice, and a device with no entries counts toward
                // abnormalCount but is not listed.
                for (Entry<String, List<String>> entry : ((DeviceInfo) deviceInfoEntry.getValue()).mapEventTraps.entrySet()) {
                    AbnormalDeviceItem abnormalDeviceItem = new AbnormalDeviceItem();
                    abnormalDeviceItem.mapId = (String) entry.getKey();
                    abnormalDeviceItem.mapName = "";
                    if (mapInfos.containsKey(entry.getKey())) {
                        abnormalDeviceItem.mapName = mapInfos.get(entry.getKey()).mapName;
                    }
                    abnormalDeviceItem.deviceId = ((DeviceInfo) deviceInfoEntry.getValue()).deviceId;
                    abnormalDeviceItem.deviceName = ((DeviceInfo) deviceInfoEntry.getValue()).name;
                    abnormalDeviceItem.type = ((DeviceInfo) deviceInfoEntry.getValue()).type;
                    abnormalDeviceItem.iconType = ((DeviceInfo) deviceInfoEntry.getValue()).iconType;
                    abnormalDeviceItem.iconAngle = ((DeviceInfo) deviceInfoEntry.getValue()).iconAngle;
                    abnormalDeviceItem.status = ((DeviceInfo) deviceInfoEntry.getValue()).status;
                    // Fallback level and color for a status missing from statusInfoById. These are
                    // the same values the floor-map tab uses as its defaults.
                    abnormalDeviceItem.statusLevel = 11;
                    abnormalDeviceItem.color = "#996633";
                    if (AppState.statusInfoById.containsKey(abnormalDeviceItem.status)) {
                        abnormalDeviceItem.color = AppState.statusInfoById.get(abnormalDeviceItem.status).color;
                        abnormalDeviceItem.statusLevel = AppState.statusInfoById.get(abnormalDeviceItem.status).sortOrder;
                    }
                    // warning and severe are 0/1 flags for this map entry: several "Severe"
                    // strings still give 1. The floor-map totals, by contrast, add one per string.
                    abnormalDeviceItem.warning = 0;
                    abnormalDeviceItem.severe = 0;
                    Iterator<String> trapIterator = ((List) entry.getValue()).iterator();
                    while (trapIterator.hasNext()) {
                        String next = (String) trapIterator.next();
                        if (next.equals("Warning")) {
                            abnormalDeviceItem.warning = 1;
                        } else if (next.equals("Severe")) {
                            abnormalDeviceItem.severe = 1;
                        }
                    }
                    abnormalItems.add(abnormalDeviceItem);
                }
            }
        }
        // Status sorting: statusLevel ascending, then severe flag 1 before 0, then warning flag 1
        // before 0, then deviceName, then mapName. Name sorting: deviceName, then mapName. Any
        // other sort type keeps the build order.
        if (abnormalSortState.first == SortType.Status) {
            Collections.sort(abnormalItems, new Comparator<AbnormalDeviceItem>() {
                public int compare(AbnormalDeviceItem lhs, AbnormalDeviceItem rhs) {
                    return lhs.statusLevel != rhs.statusLevel ? lhs.statusLevel.compareTo(rhs.statusLevel)
                            : lhs.severe != rhs.severe ? rhs.severe.compareTo(lhs.severe)
                            : lhs.warning != rhs.warning ? rhs.warning.compareTo(lhs.warning)
                            : lhs.deviceName != rhs.deviceName ? lhs.deviceName.compareTo(rhs.deviceName) : lhs.mapName.compareTo(rhs.mapName);
                }
            });
        } else if (abnormalSortState.first == SortType.Name) {
            Collections.sort(abnormalItems, new Comparator<AbnormalDeviceItem>() {
                public int compare(AbnormalDeviceItem lhs, AbnormalDeviceItem rhs) {
                    return lhs.deviceName != rhs.deviceName ? lhs.deviceName.compareTo(rhs.deviceName) : lhs.mapName.compareTo(rhs.mapName);
                }
            });
        }
        TextView textView = abnormalDevicesTotalCounter;
        StringBuilder counterText = AppUtils.newBuilder("(");
        counterText.append(String.valueOf(abnormalCount));
        counterText.append("/");
        counterText.append(String.valueOf(totalCount));
        counterText.append(")");
        textView.setText(counterText.toString());

        // Devices are shown two per row
        List<DevicePair> devicePairs = new ArrayList();
        DevicePair devicePair = new DevicePair();
        // Items are paired in sorted order. With 5 items the pairs are (1,2), (3,4) and (5, null),
        // and the check after the loop keeps the last one. With 4 items the final fresh DevicePair
        // stays empty and is not added.
        Iterator<AbnormalDeviceItem> itemIterator = abnormalItems.iterator();
        while (itemIterator.hasNext()) {
            AbnormalDeviceItem item = itemIterator.next();
            if (devicePair.first == null) {
                devicePair.first = item;
            } else {
                devicePair.second = item;
                devicePairs.add(devicePair);
                devicePair = new DevicePair();
            }
        }
        if (devicePair.first != null) {
            devicePairs.add(devicePair);
        }
        // The adapter gets the pairs rather than abnormalItems, one pair per list row.
        DeviceListAdapter deviceListAdapter = new DeviceListAdapter(devicePairs, getContext(), getActivity());
        abnormalDevicesList.setAdapter(deviceListAdapter);
        abnormalDevicesList.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Builds and shows the sort dialog for whichever tab sis.selectedTab names. The status and
     * name buttons are styled to show the current sort type. The status, name, reset, use and
     * close controls each get a listener built with the fragment; the two sort buttons are passed
     * to some of them, and the dialog itself to the use and close listeners.
     */
    public static void showSortDialog(final DashboardFragment sis, android.content.Context context) {
        Dialog Alertbox = new Dialog(context);
        final WindowManager.LayoutParams wmlp = Alertbox.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogAnimation;
        Alertbox.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // requestWindowFeature has to come before setContentView; Android rejects window feature
        // requests once content has been added.
        Alertbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so Back and taps outside do not dismiss it. Only the use and close
        // listeners are given the dialog object.
        Alertbox.setCancelable(false);
        Alertbox.setContentView(R.layout.sort_alert_dialog);
        Window window = Alertbox.getWindow();
        window.setLayout(-1, -2);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = 80;
        window.setAttributes(wlp);
        // Each applyRoundedBackground call replaces the view's background with a new drawable. The
        // button styling in the branch below therefore overrides the neutral backgrounds set here.
        applyRoundedBackground((RelativeLayout) Alertbox.findViewById(R.id.topLayout), Color.parseColor("#f0f9f9f9"), 3, 10.0f, sis.rootView.getContext());
        applyRoundedBackground((LinearLayout) Alertbox.findViewById(R.id.statusBorder), 1291845632, 0, 5.0f, sis.rootView.getContext());
        final TextView ss = (TextView) Alertbox.findViewById(R.id.statusButton);
        applyRoundedBackground(ss, -1, 0, 5.0f, sis.rootView.getContext());
        applyRoundedBackground((LinearLayout) Alertbox.findViewById(R.id.nameBorder), 1291845632, 0, 5.0f, sis.rootView.getContext());
        final TextView nameButton = (TextView) Alertbox.findViewById(R.id.nameButton);
        applyRoundedBackground(nameButton, -1, 0, 5.0f, sis.rootView.getContext());
        // On the floor-map tab the highlight follows floorMapSortState; otherwise it follows
        // abnormalSortState. Status highlights the status button, and any other value highlights
        // the name button. The highlighted button gets the gray background, and the other button
        // is restyled to match the unselected one.
        if (sis.selectedTab == MapViewMode.FloorMap) {
            if (sis.floorMapSortState.first == SortType.Status) {
                applyRoundedBackground(ss, sis.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 5.0f, sis.rootView.getContext());
                ss.setTextColor(-1);
                applyRoundedBackground(nameButton, -1, 0, 5.0f, sis.rootView.getContext());
                nameButton.setTextColor(-16777216);
            } else {
                applyRoundedBackground(ss, -1, 0, 5.0f, sis.rootView.getContext());
                ss.setTextColor(-16777216);
                applyRoundedBackground(nameButton, sis.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 5.0f, sis.rootView.getContext());
                nameButton.setTextColor(-1);
            }
        } else if (sis.abnormalSortState.first == SortType.Status) {
            applyRoundedBackground(ss, sis.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 5.0f, sis.rootView.getContext());
            ss.setTextColor(-1);
            applyRoundedBackground(nameButton, -1, 0, 5.0f, sis.rootView.getContext());
            nameButton.setTextColor(-16777216);
        } else {
            applyRoundedBackground(ss, -1, 0, 5.0f, sis.rootView.getContext());
            ss.setTextColor(-16777216);
            applyRoundedBackground(nameButton, sis.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 5.0f, sis.rootView.getContext());
            nameButton.setTextColor(-1);
        }
        ss.setOnClickListener(new SortStatusClickListener(sis, ss, nameButton));
        nameButton.setOnClickListener(new SortNameClickListener(sis, ss, nameButton));
        ((TextView) Alertbox.findViewById(R.id.resetButton)).setOnClickListener(new NoOpClickListener(sis));
        ((TextView) Alertbox.findViewById(R.id.useButton)).setOnClickListener(new ModeSelectListener(sis, Alertbox));
        ((ImageView) Alertbox.findViewById(R.id.closeImage)).setOnClickListener(new SortToggleListener(sis, ss, nameButton, Alertbox));
        Alertbox.show();
    }

    /**
     * Multiplies by the display density and truncates toward zero. At density 2.75, 5 dp gives
     * 13.75, so 13 px is returned.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp);
    }

    // position: 0 = all corners, 1 = left corners, 2 = right corners, 3 = top corners
    public static void applyRoundedBackground(View view, int color, int position, float radius, Context context) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(0);
        shape.setColor(color);
        if (position == 0) {
            shape.setCornerRadius((float) dpToPx(context, radius));
        } else if (position == 1) {
            // setCornerRadii takes x and y radius pairs for top-left, top-right, bottom-right and
            // bottom-left in that order. Rounding the left side therefore fills the first and
            // fourth pairs.
            shape.setCornerRadii(new float[]{(float) dpToPx(context, radius), (float) dpToPx(context, radius), 0.0f, 0.0f, 0.0f, 0.0f, (float) dpToPx(context, radius),
                    (float) dpToPx(context, radius)});
        } else if (position == 2) {
            shape.setCornerRadii(new float[]{0.0f, 0.0f, (float) dpToPx(context, radius), (float) dpToPx(context, radius), (float) dpToPx(context, radius),
                    (float) dpToPx(context, radius), 0.0f, 0.0f});
        } else if (position == 3) {
            shape.setCornerRadii(new float[]{(float) dpToPx(context, radius), (float) dpToPx(context, radius), (float) dpToPx(context, radius), (float) dpToPx(context, radius), 0.0f, 0.0f, 0.0f, 0.0f});
        }
        // Any other position value leaves all corners square; the fill color is set in every case.
        view.setBackgroundDrawable(shape);
    }

    public final void populateAbnormalStatusBar() {
        // Counts non-Rack, non-Normal devices per status straight from AppState, independent of
        // abnormalItems, so each device counts once however many maps it is on. Statuses missing
        // from statusInfoById are left out, as in the floor-map counts.
        final Map<String, DeviceInfo> deviceInfoById = AppState.deviceInfoById;
        Map<String, StatusTriggerInfo> statusCounts = new HashMap<>();
        for (Map.Entry<String, DeviceInfo> entry : deviceInfoById.entrySet()) {
            if (!entry.getValue().type.equals("Rack") && !entry.getValue().status.equals("Normal")) {
                if (statusCounts.containsKey(entry.getValue().status)) {
                    statusCounts.get(entry.getValue().status).value = statusCounts.get(entry.getValue().status).value + 1;
                } else {
                    StatusTriggerInfo statusTriggerInfo = new StatusTriggerInfo();
                    if (AppState.statusInfoById.containsKey(entry.getValue().status)) {
                        statusTriggerInfo.name = entry.getValue().status;
                        statusTriggerInfo.value = 1;
                        statusTriggerInfo.unit = AppState.statusInfoById.get(entry.getValue().status).color;
                        statusTriggerInfo.statusId = AppState.statusInfoById.get(entry.getValue().status).sortOrder;
                        statusCounts.put(entry.getValue().status, statusTriggerInfo);
                    }
                }
            }
        }
        List<StatusTriggerInfo> statusList = new ArrayList<>();
        for (Map.Entry<String, StatusTriggerInfo> statusEntry : statusCounts.entrySet()) {
            statusList.add(statusEntry.getValue());
        }
        Collections.sort(statusList, new Comparator<StatusTriggerInfo>() {
            public int compare(StatusTriggerInfo lhs, StatusTriggerInfo rhs) {
                return lhs.statusId.compareTo(rhs.statusId);
            }
        });
        List<GridCell> cells = new ArrayList<>();
        for (StatusTriggerInfo info : statusList) {
            try {
                // Color.parseColor throws IllegalArgumentException for a color string it cannot
                // parse. The catch then drops that status from both the bar and the legend.
                cells.add(new GridCell(Color.parseColor(info.unit), info.value, info.name));
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        // Old segments and legend rows are removed first, so repeated refreshes replace them
        // rather than stacking new ones.
        abnormalDevicesStatusBar.removeAllViews();
        abnormalDevicesStatusNameLayout.removeAllViews();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Available width in dp: the screen width converted by pxToDp, minus 34. Example: 1080 px
        // at density 2.75 gives 392 dp, so width is 358. getActivity() must be non-null here,
        // which needs the fragment attached.
        int width = pxToDp(rootView.getContext(), (float) displayMetrics.widthPixels) - 34;
        List<GridCell> visibleCells = new ArrayList<>();
        int total = 0;
        for (GridCell gridCell : cells) {
            total += gridCell.count;
        }
        // With a zero total nothing is drawn, which also avoids dividing by zero in the segment
        // widths. The bar and legend stay empty after the removal above.
        if (total > 0) {
            Iterator<GridCell> cellIterator = cells.iterator();
            while (cellIterator.hasNext()) {
                GridCell next = cellIterator.next();
                if (next.count > 0) {
                    RelativeLayout relativeLayout = new RelativeLayout(rootView.getContext());
                    relativeLayout.setBackgroundColor(next.color);
                    // Each segment's width is its share of width, converted back to px. Example:
                    // counts 3 and 1 with width 358 give 268.5 dp and 89.5 dp; at density 2.75
                    // these become 738 and 246 px after truncation.
                    relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(rootView.getContext(), ((float) next.count) / ((float) total) * ((float) width)), -1));
                    TextView textView = new TextView(rootView.getContext());
                    textView.setTextColor(Color.parseColor("#f5f5f5"));
                    textView.setTextSize(16.0f);
                    textView.setTypeface(null, 1);
                    textView.setText(Integer.toString(next.count));
                    textView.setMaxLines(1);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setGravity(1);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    textView.setLayoutParams(layoutParams);
                    relativeLayout.addView(textView);
                    // anchorView keeps the segment so the loop below can round its corners and add
                    // it to the bar.
                    next.anchorView = relativeLayout;
                    visibleCells.add(next);
                }
            }
            LinearLayout linearLayout = new LinearLayout(rootView.getContext());
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            int rowWidth = 0;
            int index = 0;
            for (GridCell cell : visibleCells) {
                // Only the outer segments get rounded drawables. A single segment rounds all
                // corners, the first segment its left side, and the last its right side. Middle
                // segments keep the flat color set above.
                if (visibleCells.size() == 1) {
                    applyRoundedBackground(cell.anchorView, cell.color, 0, 10.0f, rootView.getContext());
                } else if (index == 0) {
                    applyRoundedBackground(cell.anchorView, cell.color, 1, 10.0f, rootView.getContext());
                } else if (index == visibleCells.size() - 1) {
                    applyRoundedBackground(cell.anchorView, cell.color, 2, 10.0f, rootView.getContext());
                }
                abnormalDevicesStatusBar.addView(cell.anchorView);
                LinearLayout legendItem = new LinearLayout(rootView.getContext());
                legendItem.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                View view = new View(rootView.getContext());
                view.setBackgroundColor(cell.color);
                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dpToPx(rootView.getContext(), 5.0f), dpToPx(rootView.getContext(), 5.0f));
                dotParams.gravity = 16;
                // A start margin separates this dot from the previous legend item in the same row;
                // the first item of a row gets none.
                if (linearLayout.getChildCount() > 0) {
                    dotParams.setMarginStart(dpToPx(rootView.getContext(), 6.0f));
                }
                view.setLayoutParams(dotParams);
                TextView labelView = new TextView(rootView.getContext());
                labelView.setTextColor(-16777216);
                labelView.setTextSize(10.0f);
                labelView.setText(cell.label);
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
                labelParams.setMarginStart(dpToPx(rootView.getContext(), 5.0f));
                labelView.setLayoutParams(labelParams);
                legendItem.addView(view);
                legendItem.addView(labelView);
                // measure(0, 0) measures the legend item without constraints, so its natural width
                // is known before layout and can be added to rowWidth.
                legendItem.measure(0, 0);
                rowWidth += pxToDp(rootView.getContext(), (float) legendItem.getMeasuredWidth());
                // Start a new legend row once the available width is exceeded
                if (rowWidth > width) {
                    abnormalDevicesStatusNameLayout.addView(linearLayout);
                    // The item moves to a fresh row, so its dot gets new params without any start
                    // margin it was given above. rowWidth then restarts at this item's width.
                    LinearLayout.LayoutParams rowDotParams = new LinearLayout.LayoutParams(dpToPx(rootView.getContext(), 5.0f), dpToPx(rootView.getContext(), 5.0f));
                    rowDotParams.gravity = 16;
                    view.setLayoutParams(rowDotParams);
                    linearLayout = new LinearLayout(rootView.getContext());
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                    linearLayout.addView(legendItem);
                    rowWidth = pxToDp(rootView.getContext(), (float) legendItem.getMeasuredWidth());
                } else {
                    linearLayout.addView(legendItem);
                }
                index++;
            }
            // The last row is added after the loop, whether or not it is full.
            abnormalDevicesStatusNameLayout.addView(linearLayout);
        }
    }

    public final void populateFloorMapStatusBar() {
        // The header counts floor maps, for example "(4)" for four maps, whatever their statuses.
        TextView textView = floorMapTotalCounter;
        StringBuilder counterText = AppUtils.newBuilder("(");
        counterText.append(String.valueOf(floorMapItems.size()));
        counterText.append(")");
        textView.setText(counterText.toString());

        Map<String, StatusTriggerInfo> statusCounts = new HashMap<>();
        // Counts maps, not devices, by the status each map took in populateFloorMapList. A map
        // that kept the "OFF" default is counted only if statusInfoById has an "OFF" entry.
        for (FloorMapItem mapItem : floorMapItems) {
            if (statusCounts.containsKey(mapItem.statusName)) {
                statusCounts.get(mapItem.statusName).value = statusCounts.get(mapItem.statusName).value + 1;
            } else {
                StatusTriggerInfo statusTriggerInfo = new StatusTriggerInfo();
                if (AppState.statusInfoById.containsKey(mapItem.statusName)) {
                    statusTriggerInfo.name = mapItem.statusName;
                    statusTriggerInfo.value = 1;
                    statusTriggerInfo.unit = AppState.statusInfoById.get(mapItem.statusName).color;
                    statusTriggerInfo.statusId = AppState.statusInfoById.get(mapItem.statusName).sortOrder;
                    statusCounts.put(mapItem.statusName, statusTriggerInfo);
                }
            }
        }
        List<StatusTriggerInfo> statusList = new ArrayList<>();
        for (Map.Entry<String, StatusTriggerInfo> entry : statusCounts.entrySet()) {
            statusList.add(entry.getValue());
        }
        Collections.sort(statusList, new Comparator<StatusTriggerInfo>() {
            public int compare(StatusTriggerInfo lhs, StatusTriggerInfo rhs) {
                return lhs.statusId.compareTo(rhs.statusId);
            }
        });
        List<GridCell> cells = new ArrayList<>();
        for (StatusTriggerInfo info : statusList) {
            try {
                cells.add(new GridCell(Color.parseColor(info.unit), info.value, info.name));
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        // Cleared before rebuilding, as in the abnormal bar, so a refresh does not append a second
        // set of segments and legend rows.
        floorMapStatusBar.removeAllViews();
        floorMapStatusNameLayout.removeAllViews();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Same available width as the abnormal bar: screen width in dp minus 34, which both the
        // segment shares and the legend wrapping use.
        int width = pxToDp(rootView.getContext(), (float) displayMetrics.widthPixels) - 34;
        List<GridCell> visibleCells = new ArrayList<>();
        int total = 0;
        for (GridCell gridCell : cells) {
            total += gridCell.count;
        }
        if (total > 0) {
            Iterator<GridCell> cellIterator = cells.iterator();
            while (cellIterator.hasNext()) {
                GridCell next = cellIterator.next();
                if (next.count > 0) {
                    RelativeLayout relativeLayout = new RelativeLayout(rootView.getContext());
                    relativeLayout.setBackgroundColor(next.color);
                    // Segment width is this status's share of the map count. Example: 3 of 4 maps
                    // with width 358 gives 268.5 dp before conversion to px.
                    relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(rootView.getContext(), ((float) next.count) / ((float) total) * ((float) width)), -1));
                    TextView countView = new TextView(rootView.getContext());
                    countView.setTextColor(Color.parseColor("#f5f5f5"));
                    countView.setTextSize(16.0f);
                    countView.setTypeface(null, 1);
                    countView.setText(Integer.toString(next.count));
                    countView.setMaxLines(1);
                    countView.setEllipsize(TextUtils.TruncateAt.END);
                    countView.setGravity(1);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    countView.setLayoutParams(layoutParams);
                    relativeLayout.addView(countView);
                    next.anchorView = relativeLayout;
                    visibleCells.add(next);
                }
            }
            LinearLayout linearLayout = new LinearLayout(rootView.getContext());
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            int rowWidth = 0;
            int index = 0;
            // Rounded ends go only on the first and last segments, or on all four corners when a
            // single status is shown.
            for (GridCell cell : visibleCells) {
                if (visibleCells.size() == 1) {
                    applyRoundedBackground(cell.anchorView, cell.color, 0, 10.0f, rootView.getContext());
                } else if (index == 0) {
                    applyRoundedBackground(cell.anchorView, cell.color, 1, 10.0f, rootView.getContext());
                } else if (index == visibleCells.size() - 1) {
                    applyRoundedBackground(cell.anchorView, cell.color, 2, 10.0f, rootView.getContext());
                }
                floorMapStatusBar.addView(cell.anchorView);
                LinearLayout legendItem = new LinearLayout(rootView.getContext());
                legendItem.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                View view = new View(rootView.getContext());
                view.setBackgroundColor(cell.color);
                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dpToPx(rootView.getContext(), 5.0f), dpToPx(rootView.getContext(), 5.0f));
                dotParams.gravity = 16;
                if (linearLayout.getChildCount() > 0) {
                    dotParams.setMarginStart(dpToPx(rootView.getContext(), 6.0f));
                }
                view.setLayoutParams(dotParams);
                TextView labelView = new TextView(rootView.getContext());
                labelView.setTextColor(-16777216);
                labelView.setTextSize(10.0f);
                labelView.setText(cell.label);
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
                labelParams.setMarginStart(dpToPx(rootView.getContext(), 5.0f));
                labelView.setLayoutParams(labelParams);
                legendItem.addView(view);
                legendItem.addView(labelView);
                legendItem.measure(0, 0);
                rowWidth += pxToDp(rootView.getContext(), (float) legendItem.getMeasuredWidth());
                // Start a new legend row once the available width is exceeded
                if (rowWidth > width) {
                    // The full row is committed before this item starts a new one, so each row
                    // holds only items whose summed width fits, apart from an item wider than
                    // width on its own.
                    floorMapStatusNameLayout.addView(linearLayout);
                    LinearLayout.LayoutParams rowDotParams = new LinearLayout.LayoutParams(dpToPx(rootView.getContext(), 5.0f), dpToPx(rootView.getContext(), 5.0f));
                    rowDotParams.gravity = 16;
                    view.setLayoutParams(rowDotParams);
                    linearLayout = new LinearLayout(rootView.getContext());
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                    linearLayout.addView(legendItem);
                    rowWidth = pxToDp(rootView.getContext(), (float) legendItem.getMeasuredWidth());
                } else {
                    linearLayout.addView(legendItem);
                }
                index++;
            }
            // The last row, full or not, is added after the loop.
            floorMapStatusNameLayout.addView(linearLayout);
        }
    }

    /**
     * Divides by the display density and truncates. For example, 1080 px at density 2.75 gives 392
     * dp. It reads nothing from the fragment's own fields.
     */
    public final int pxToDp(Context context, float px) {
        return (int) (px / (context.getResources().getDisplayMetrics().density));
    }

}
