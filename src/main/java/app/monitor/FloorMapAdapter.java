/*
 * Feeds a RecyclerView with one card per floor map, showing the map's name, its device count, a
 * status image tinted with the map's colour, and rows of status icons each followed by a count.
 * onBindViewHolder reads a FloorMapItem by position, fills the holder's views and attaches a
 * MapOpenListener to the card. It then rebuilds the status rows, wrapping them to the screen width
 * read through the Activity. FloorMapViewHolder looks up the views once and sets their starting
 * backgrounds, which binding recolours.
 */
package app.monitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.List;

public class FloorMapAdapter extends RecyclerView.Adapter {
    /**
     * Read by position in onBindViewHolder and sized by getItemCount, so any change to this list
     * must be reported to the adapter before the view shows it.
     */
    public List<FloorMapItem> items;
    public Context context;
    public Activity activity;

    public FloorMapAdapter(List<FloorMapItem> items, Context context, Activity activity) {
        this.items = items;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = AppUtils.inflateView(parent, R.layout.dashboard_floor_map_list_adapter, parent, false);
        return new FloorMapViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only FloorMapViewHolder instances.
        FloorMapViewHolder imageViewHolder = (FloorMapViewHolder)holder;
        // The status image is recoloured through mutate(), so the change stays on this view's
        // drawable rather than reaching others made from the same resource.
        FloorMapItem mapItem = items.get(position);
        // A colour string that Color.parseColor rejects, or a null one, is caught below and puts
        // back the layout's own background, in place of a colour left from an earlier map.
        try {
            ((GradientDrawable)imageViewHolder.mapStateImage.getBackground().mutate()).setColor(Color.parseColor(mapItem.statusColor));
        } catch (Exception e) {
            e.getStackTrace();
            imageViewHolder.mapStateImage.setBackground(context.getDrawable(R.drawable.corner_radius_10));
        }
        imageViewHolder.mapName.setText(mapItem.mapName);
        imageViewHolder.mapDeviceAmount.setText(String.valueOf(mapItem.deviceCount));

        // A new listener on each bind ties a recycled card to the map it now shows.
        imageViewHolder.mapLayout.setOnClickListener(new MapOpenListener(this, mapItem));

        // Recycled holders still hold the rows of their last map, so these are cleared first; a
        // map whose memberCount is 0 is left with an empty status area.
        imageViewHolder.deviceStatusView.removeAllViews();
        if (mapItem.memberCount > 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Pixel width divided by density gives dp, e.g. 1080px at density 2.7 is 400dp.
            float dpWidth = displayMetrics.widthPixels / context.getResources().getDisplayMetrics().density;
            // The row budget is in dp: on a 400dp screen it is 400 - 180 = 220.
            int remainSpace = (int)dpWidth - 100 - 50 - 15 - 15;
            int totalSpace = 0;

            LinearLayout rootLayout = new LinearLayout(context);
            LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rootLayout.setLayoutParams(rootParams);
            // Each status count becomes one item, an icon followed by its count.
            for (StatusTriggerInfo statusTriggerInfo : mapItem.statusCounts) {
                LinearLayout itemLayout = new LinearLayout(context);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                itemLayout.setLayoutParams(itemParams);

                ImageView imageView = new ImageView(context);
                // unit holds either one of the two trap names or a colour string; a colour shows
                // as the mask icon over that background colour, and a colour that fails to parse
                // leaves no background at all.
                if (statusTriggerInfo.unit.equals("TrapSevere")) {
                    imageView.setImageResource(R.drawable.icon_tableview_trap_critcal);
                }
                else if (statusTriggerInfo.unit.equals("TrapWarning")) {
                    imageView.setImageResource(R.drawable.icon_tableview_trap_warning);
                }
                else {
                    imageView.setImageResource(R.drawable.icon_tableview_status_mask);
                    try {
                        imageView.setBackgroundColor(Color.parseColor(statusTriggerInfo.unit));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dpToPx(context, 15), dpToPx(context, 15));
                imageParams.gravity = Gravity.CENTER_VERTICAL;
                // The 9dp gap goes only before items that are not first in their row.
                if (rootLayout.getChildCount() > 0) {
                    imageParams.setMarginStart(dpToPx(context, 9));
                }
                imageView.setLayoutParams(imageParams);

                TextView trapCount = new TextView(context);
                trapCount.setTextColor(Color.parseColor("#993c3c43"));
                trapCount.setTextSize(15);
                trapCount.setText(Integer.toString(statusTriggerInfo.value));
                LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                countParams.setMarginStart(dpToPx(context, 2));
                trapCount.setLayoutParams(countParams);

                itemLayout.addView(imageView);
                itemLayout.addView(trapCount);

                // The item is measured while unattached and with no limits to get its natural
                // width, which is then turned back into dp so it can be compared with remainSpace.
                itemLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int itemWidth = (int)(itemLayout.getMeasuredWidth() / context.getResources().getDisplayMetrics().density);

                totalSpace += itemWidth;
                // E.g. with remainSpace 220 and items 80dp wide, the totals run 80, 160, 240; the
                // third item trips this check, so the first two go out as one row and the third
                // starts the next, which restarts the total at 80.
                if (totalSpace > remainSpace) {
                    // Row is full: flush it and start a new row with this item
                    imageViewHolder.deviceStatusView.addView(rootLayout);

                    // The item now leads a new row, so its image gets fresh params without the 9dp
                    // gap set above.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(context, 15), dpToPx(context, 15));
                    params.gravity = Gravity.CENTER_VERTICAL;
                    imageView.setLayoutParams(params);

                    rootLayout = new LinearLayout(context);
                    LinearLayout.LayoutParams rootParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rootLayout.setLayoutParams(rootParams1);
                    totalSpace = itemWidth;
                }
                rootLayout.addView(itemLayout);
            }
            // The last row is added even when empty, which happens only when statusCounts is
            // empty.
            imageViewHolder.deviceStatusView.addView(rootLayout);
        }
    }

    /**
     * The result is truncated toward zero: 15dp at density 2.75 gives 41.25, stored as 41px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the card's views once; the backgrounds set here are the starting state that
     * onBindViewHolder recolours or puts back.
     */
    public static class FloorMapViewHolder extends RecyclerView.ViewHolder {
        public ImageView mapStateImage;
        public TextView mapName;
        public RelativeLayout mapLayout;
        public LinearLayout deviceStatusView;
        public TextView mapDeviceAmount;

        public FloorMapViewHolder(View view) {
            super(view);

            mapLayout = view.findViewById(R.id.floorMapLayout);
            mapLayout.setBackgroundResource(R.drawable.shape_corner_white_bg_gray_bd_5);
            ((GradientDrawable)mapLayout.getBackground()).setColor(Color.WHITE);

            mapStateImage = view.findViewById(R.id.mapStateImage);
            mapStateImage.setBackgroundResource(R.drawable.corner_radius_10);

            mapName = view.findViewById(R.id.mapName);
            deviceStatusView = view.findViewById(R.id.deviceStatusView);
            mapDeviceAmount = view.findViewById(R.id.mapDeviceAmount);
        }
    }
}
