/*
 * Refreshes the device detail screen from data already stored on the activity: the real-time list,
 * the device header (icon, status colour, trap badges, map name, basic info) and the event list.
 * It reads activity fields and the shared AppState tables but fetches nothing itself, so those
 * fields must be filled before it runs. It sets views directly, so it has to run on the thread
 * that owns them. Failures in the header block are caught, so the event list below is still shown.
 */
package app.monitor;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.selletra.powerpanelenterprise.DeviceDetailActivity;
import com.selletra.powerpanelenterpriseapp.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceDetailUpdater implements Runnable {
    public final DeviceDetailActivity activity;
    public DeviceDetailUpdater(DeviceDetailActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        // The clear-traps action shows only once this cycle's fetch has returned trap events.
        activity.clearTrapsText.setVisibility(activity.noTrapEvents ? View.GONE : View.VISIBLE);
        activity.progressBar.setVisibility(View.GONE);
        // A new adapter and layout manager are built on every run, so each refresh replaces the
        // list contents rather than updating them in place.
        activity.realTimeList.setAdapter(new RealTimeDataAdapter(activity.realTimeItems, activity));
        activity.realTimeList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        try {
            DeviceInfo device = activity.device;
            if (device != null) {
                // LocaleHelper.getDeviceIcon prefers a non-empty iconType over the device type and
                // falls back to a default drawable.
                int iconId = LocaleHelper.getDeviceIcon(device.type, device.iconType);
                activity.typeImage.setImageResource(iconId);
                // Only the Camera and Camera2 icon types take iconAngle as a rotation; for other
                // types the view keeps whatever rotation it already had.
                if (activity.device.iconType != null && activity.device.iconType.equals("Camera")) {
                    activity.typeImage.setRotation(activity.device.iconAngle);
                } else if (activity.device.iconType != null && activity.device.iconType.equals("Camera2")) {
                    activity.typeImage.setRotation(activity.device.iconAngle);
                }
                // The status colour comes from AppState.statusInfoById; when the status ID is
                // unknown the status background is left as it was.
                if (AppState.statusInfoById.containsKey(activity.device.status)) {
                    String color = AppState.statusInfoById.get(activity.device.status).color;
                    // The two colour steps sit in separate try blocks, so a failure in the plain
                    // background does not skip the rounded one; a malformed colour string makes
                    // Color.parseColor throw in both.
                    try {
                        activity.statusImageLayout.setBackgroundColor(Color.parseColor(color));
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                    try {
                        UiHelper.setRoundedBackground(activity.statusImageLayout, Color.parseColor(color), 0, 10, activity);
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
                activity.deviceNameText.setText(activity.device.name);
                boolean hasSevereEvent = false;
                boolean hasWarningEvent = false;
                // Badges reflect only the traps recorded for the map this screen belongs to; e.g.
                // traps {M1:[Severe], M2:[Warning]} with mapId M1 show just the severe badge.
                if (activity.device.mapEventTraps.containsKey(activity.mapId)) {
                    List<String> trapList = activity.device.mapEventTraps.get(activity.mapId);
                    for (String trap : trapList) {
                        if (trap.equals("Severe")) {
                            hasSevereEvent = true;
                        } else if (trap.equals("Warning")) {
                            hasWarningEvent = true;
                        }
                    }
                }
                // Old badges are removed first so repeated refreshes do not stack them.
                activity.statusLayout.removeAllViews();
                LinearLayout badgeRow = new LinearLayout(activity);
                LinearLayout.LayoutParams badgeRowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                badgeRow.setLayoutParams(badgeRowParams);
                if (hasSevereEvent) {
                    ImageView imageView = new ImageView(activity);
                    imageView.setImageResource(R.drawable.icon_tableview_trap_critcal);
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                            UiHelper.dpToPx(activity, 15f),
                            UiHelper.dpToPx(activity, 15f)
                    );
                    imageView.setLayoutParams(imageParams);
                    badgeRow.addView(imageView);
                }
                if (hasWarningEvent) {
                    ImageView imageView = new ImageView(activity);
                    imageView.setImageResource(R.drawable.icon_tableview_trap_warning);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            UiHelper.dpToPx(activity, 15f),
                            UiHelper.dpToPx(activity, 15f)
                    );
                    // The 9dp start margin is added only when the severe badge already sits before
                    // it, so a lone warning badge starts flush.
                    if (badgeRow.getChildCount() > 0) {
                        layoutParams.setMarginStart(UiHelper.dpToPx(activity, 9f));
                    }
                    imageView.setLayoutParams(layoutParams);
                    badgeRow.addView(imageView);
                }
                activity.statusLayout.addView(badgeRow);

                // If the map is not in AppState.groups the map name text keeps its previous value.
                if (AppState.groups.containsKey(activity.mapId)) {
                    activity.mapNameText.setText(AppState.groups.get(activity.mapId).mapName);
                }
                // Null basic-info fields are shown as empty text; basicInfo itself must be
                // non-null, or the remaining header lines are skipped through the catch below.
                activity.ipText.setText(activity.basicInfo.ip == null ? "" : activity.basicInfo.ip);
                activity.categoryText.setText(activity.basicInfo.category == null ? "" : activity.basicInfo.category);
                activity.locationText.setText(activity.basicInfo.location == null ? "" : activity.basicInfo.location);
                activity.ownerText.setText(activity.basicInfo.owner == null ? "" : activity.basicInfo.owner);
            }
        } catch (Exception ex) {
            ex.getStackTrace();
        }

        // The event list is shown when there is at least one event; otherwise the no-data layout
        // takes its place.
        if (activity.eventItems.size() > 0) {
            activity.listView.setVisibility(View.VISIBLE);
            activity.noDataLayout.setVisibility(View.GONE);
        } else {
            activity.listView.setVisibility(View.GONE);
            activity.noDataLayout.setVisibility(View.VISIBLE);
        }
        // The adapter gets a copy of eventItems, so later changes to the activity's list reach the
        // screen only on the next run.
        List<MapGroup> mapEvents = new ArrayList<>();
        for (MapGroup ms : activity.eventItems) {
            mapEvents.add(ms);
        }
        EventListAdapter adapter = new EventListAdapter(mapEvents, activity, activity);
        activity.listView.setAdapter(adapter);
        activity.listView.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false));
    }
}
