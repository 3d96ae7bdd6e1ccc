/*
 * Builds one entry per device and map from AppState, sorts the entries, filters them by status and
 * name, and shows them two to a row in a RecyclerView. loadDevices rebuilds and sorts devices,
 * then calls refreshList, which applies filterLayouts and filterText, packs the visible entries
 * into DevicePair rows and installs a new DeviceListAdapter. A local "refreshDashboard" broadcast
 * reruns loadDevices. The receiver is registered in onCreateView, toggled by setUserVisibleHint
 * and unregistered in onDetach, each time through rootView's context, so rootView must exist
 * before those calls.
 */
package app.monitor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicesFragment extends Fragment {


	/**
	 * Rebuilt from scratch by each loadDevices call; refreshList reads it but never changes it.
	 */
	public List<AbnormalDeviceItem> devices = new ArrayList<>();

	public static final int DEFAULT_INDEX = 0;


	/**
	 * Keys are status names; when any key is present, refreshList shows only devices whose status
	 * is a key.
	 */
	public Map<String, LinearLayout> filterLayouts = new HashMap<String, LinearLayout>();
	public Map<String, ImageView> filterIcons = new HashMap<String, ImageView>();
	public View rootView;

	public LinearLayout filterLayout;
	public LinearLayout filterContent;
	public RecyclerView deviceList;
	public BroadcastReceiver receiver;
	/**
	 * Null or empty turns the name filter off; otherwise deviceName must contain it, ignoring
	 * case.
	 */
	public String filterText = null;



	public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadDevices();
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		LocaleHelper.applyLanguage(getContext());
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Activity activity = (Activity) context;

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in onCreateView. rootView must still be set here.
		LocalBroadcastManager.getInstance(rootView.getContext()).unregisterReceiver(receiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_devices, container, false);
		filterLayout = (LinearLayout) rootView.findViewById(R.id.filterLayout);
		filterContent = (LinearLayout) rootView.findViewById(R.id.filterContent);


		deviceList = (RecyclerView) rootView.findViewById(R.id.listView);

		loadDevices();

		// setUserVisibleHint and onDetach register and unregister this field, so it must be set
		// here.
		receiver = refreshReceiver;
		LocalBroadcastManager.getInstance(rootView.getContext()).registerReceiver(receiver, new IntentFilter("refreshDashboard"));
		return rootView;
	}
	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		// MainTabActivity passes false in onStop and true in onRestart, so refreshes arrive only
		// while the tabs are shown.
		if (visible) {
			LocalBroadcastManager.getInstance(rootView.getContext()).registerReceiver(receiver, new IntentFilter("refreshDashboard"));
		} else
			LocalBroadcastManager.getInstance(rootView.getContext()).unregisterReceiver(receiver);
	}

	public final void loadDevices() {
		// Cleared first so each refresh replaces the entries instead of appending duplicates.
		devices.clear();

		Map<String, MapInfo> groups = AppState.groups;
		for (Map.Entry<String, DeviceInfo> at : AppState.deviceInfoById.entrySet()) {
			// One entry per key of the device's mapEventTraps, so a device in two maps appears
			// twice and a device with no keys does not appear.
			for (Map.Entry<String, List<String>> groupIter : at.getValue().mapEventTraps.entrySet()) {
				AbnormalDeviceItem item = new AbnormalDeviceItem();

				item.mapId = groupIter.getKey();
				item.mapName = "";
				// An unknown map id leaves mapName empty rather than null, so the sort's final
				// tie-break has a string to compare.
				if (groups.containsKey(groupIter.getKey()))
					item.mapName = groups.get(groupIter.getKey()).mapName;
				item.deviceId = at.getValue().deviceId;
				item.deviceName = at.getValue().name;
				item.type = at.getValue().type;
				item.iconType = at.getValue().iconType;
				item.iconAngle = at.getValue().iconAngle;
				item.status = at.getValue().status;
				// Fallback level and colour for a status missing from statusInfoById; a known
				// status overwrites both.
				item.statusLevel = 11;
				item.color = "#996633";
				if (AppState.statusInfoById.containsKey(item.status)) {
					item.color = AppState.statusInfoById.get(item.status).color;
					item.statusLevel = AppState.statusInfoById.get(item.status).sortOrder;
				}


				item.warning = 0;
				item.severe = 0;
				// Each flag becomes 1 if any trap in the list matches, so a map with both trap
				// kinds sets both; other strings are ignored.
				for (String trap : groupIter.getValue()) {
					if (trap.equals("Warning"))
						item.warning = 1;
					else if (trap.equals("Severe"))
						item.severe = 1;
				}

				devices.add(item);
			}
		}


		// Lowest status level first, then severe and warning devices, then by device and map name
		Collections.sort(devices, new Comparator() {
			@Override
			public int compare(final Object object1, final Object object2) {
				AbnormalDeviceItem c1 = (AbnormalDeviceItem) object1;
				AbnormalDeviceItem c2 = (AbnormalDeviceItem) object2;
				// Example: levels 2 and 5 sort by level alone, 2 first; with equal levels, severe
				// 1 comes before 0, then warning 1 before 0, then the names decide.
				if (c1.statusLevel.equals(c2.statusLevel)) {
					if (c1.severe.equals(c2.severe)) {
						if (c1.warning.equals(c2.warning)) {
							if (!c1.deviceName.equals(c2.deviceName))
								return c1.deviceName.compareTo(c2.deviceName);
							else {
								return c1.mapName.compareTo(c2.mapName);
							}
						} else {
							// The arguments are reversed so a flag of 1 sorts ahead of 0.
							return c2.warning.compareTo(c1.warning);
						}
					} else {
						return c2.severe.compareTo(c1.severe);

					}
				} else {
					return c1.statusLevel.compareTo(c2.statusLevel);
				}
			}
		});
		refreshList();
	}

	public void refreshList() {
		// Devices are shown two per row
		ArrayList<DevicePair> items = new ArrayList<>();
		DevicePair nextItem = new DevicePair();

		for (AbnormalDeviceItem item : devices) {
			boolean show = true;
			if (!filterLayouts.keySet().isEmpty()) {
				if (!filterLayouts.keySet().contains(item.status))
					show = false;
			}
			if (filterText != null && !filterText.isEmpty()) {
				if (!item.deviceName.toLowerCase().contains(filterText.toLowerCase()))
					show = false;
			}
			if (show) {
				// Visible entries fill pairs in order; with five visible entries the rows are
				// (1,2), (3,4) and (5, none).
				if (nextItem.first == null)
					nextItem.first = item;
				else {
					nextItem.second = item;
					items.add(nextItem);
					nextItem = new DevicePair();

				}
			}
		}
		// Adds the half-filled last row; an empty pair is dropped, so no visible entries give no
		// rows.
		if (nextItem.first != null)
			items.add(nextItem);

		// A new adapter and layout manager are set on every call, replacing the previous ones.
		DeviceListAdapter adapter = new DeviceListAdapter(items, getContext(), getActivity());

		deviceList.setAdapter(adapter);
		deviceList.setLayoutManager(new LinearLayoutManager(getContext()));
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

}
