/*
 * Click handler that hides every filter check mark and empties the owner's selection map; the
 * chips and the list are left as they are until a selection is applied.
 */
package app.monitor;

import android.view.View;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.Map;

public class ClearTagsListener implements View.OnClickListener {
    public final DevicesFragment owner;
    @Override
    public void onClick(View view) {
        // Hide all selected filter marks and clear the selection
        Iterator<Map.Entry<String, ImageView>> iterator = owner.filterIcons.entrySet().iterator();
        while (iterator.hasNext()) {
            ImageView checkIcon = iterator.next().getValue();
            checkIcon.setVisibility(View.GONE);
        }
        owner.filterIcons.clear();
    }

    public ClearTagsListener(DevicesFragment owner) {
        this.owner = owner;
    }
}
