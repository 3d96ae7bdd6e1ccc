/*
 * Shows the shared portal list in a vertical RecyclerView through PortalListAdapter, after sorting
 * AppState.portals by name. onCreate applies the stored language before the fragment is set up.
 * onCreateView then inflates the shared list layout, sorts the portals and attaches the adapter
 * and a linear layout manager.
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
import app.monitor.LocaleHelper;
import app.monitor.PortalItem;
import app.monitor.PortalListAdapter;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.Collections;
import java.util.Comparator;

/**
 * The portal map tab: the portals sorted by name with their map counts, as PortalListActivity
 * shows them; a row opens the portal's map.
 */
public class PortalTabFragment extends Fragment {
    public RecyclerView portalList;

    /**
     * The language is applied before the superclass call, so it is in place before any view of
     * this fragment is inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LocaleHelper.applyLanguage(getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        portalList = (RecyclerView) rootView.findViewById(R.id.listView);
        // This sorts the shared list in place, so every later reader of AppState.portals also sees
        // it in name order. String.compareTo is case-sensitive, so "alpha" sorts after "Zeta". A
        // null name throws NullPointerException.
        Collections.sort(AppState.portals, new Comparator<PortalItem>() {
            @Override
            public int compare(PortalItem lhs, PortalItem rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        });
        // The adapter receives the shared list itself, not a copy made here.
        portalList.setAdapter(new PortalListAdapter(AppState.portals, getContext(), getActivity()));
        portalList.setLayoutManager(new LinearLayoutManager(getContext()));
        return rootView;
    }
}
