/*
 * Opens MapDetailActivity for one floor map when its item is tapped, passing the map id as the
 * "mapSid" extra; the intent uses the adapter's context and is started through its activity.
 */
package app.monitor;

import android.content.Intent;
import android.view.View;

import com.selletra.powerpanelenterprise.MapDetailActivity;

public class MapOpenListener implements View.OnClickListener {
    public final FloorMapAdapter owner;
    public final FloorMapItem item;

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this.owner.context, MapDetailActivity.class);
        intent.putExtra("mapSid", this.item.mapId);
        this.owner.activity.startActivity(intent);
    }

    public MapOpenListener(FloorMapAdapter owner, FloorMapItem item) {
        this.owner = owner;
        this.item = item;
    }
}
