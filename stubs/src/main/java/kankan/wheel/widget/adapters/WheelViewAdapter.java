// Stand-in for the kankan wheel library (kankan.wheel.widget), which no registry serves; see WheelView.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/** The items of a WheelView. */
public interface WheelViewAdapter {

    int getItemsCount();

    /** The view of the item at index; convertView, when not null, is an earlier item view to reuse. */
    View getItem(int index, View convertView, ViewGroup parent);
}
