/*
 * Builds one FloorMapItem row for each map in AppState.groups, sorts the rows by map name and
 * shows them in a vertical list through FloorMapAdapter. Each row's device count comes from
 * AppState.devicesByMap for that map id, and devices of type "Rack" are left out. memberCount is
 * set to 0 for every row. The language is applied in onCreate before the fragment's own setup.
 */
package com.selletra.powerpanelenterprise;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.monitor.AppState;
import app.monitor.DeviceInfo;
import app.monitor.FloorMapAdapter;
import app.monitor.LocaleHelper;
import app.monitor.MapInfo;
import app.monitor.FloorMapItem;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The rooms tab: one row per map of the account, sorted by name, with its device count (racks
 * left out); a row opens the map's detail screen.
 */
public class RoomsFragment extends Fragment {
    public RecyclerView roomList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LocaleHelper.applyLanguage(getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        roomList = (RecyclerView) rootView.findViewById(R.id.listView);

        // The rows are rebuilt from the shared maps each time the view is created, so they reflect
        // AppState at that moment.
        List<FloorMapItem> rooms = new ArrayList<>();
        for (MapInfo map : AppState.groups.values()) {
            FloorMapItem room = new FloorMapItem();
            room.mapId = map.mapId;
            room.mapName = map.mapName;
            room.deviceCount = 0;
            room.memberCount = 0;
            // A map with no entry in devicesByMap keeps a count of 0 rather than failing on a
            // missing list. For example, a map holding a PDU, a rack and a sensor gets a count of
            // 2.
            if (AppState.devicesByMap.containsKey(map.mapId)) {
                for (DeviceInfo device : AppState.devicesByMap.get(map.mapId)) {
                    // The match is exact and case-sensitive, so a type "rack" is still counted. A
                    // null type throws NullPointerException.
                    if (!device.type.equals("Rack"))
                        room.deviceCount = room.deviceCount + 1;
                }
            }
            rooms.add(room);
        }
        // Sorting after all rows are built means the iteration order of groups.values() does not
        // affect the shown order.
        Collections.sort(rooms, new Comparator<FloorMapItem>() {
            @Override
            public int compare(FloorMapItem lhs, FloorMapItem rhs) {
                return lhs.mapName.compareTo(rhs.mapName);
            }
        });
        roomList.setAdapter(new FloorMapAdapter(rooms, getContext(), getActivity()));
        roomList.setLayoutManager(new LinearLayoutManager(getContext()));
        return rootView;
    }
}
