/*
 * osmdroid calls onOpen with the object the window is shown for and onClose when it is dismissed;
 * between those calls item holds that Marker, and after closing it is null. The base class fills
 * the window first, then the marker's icon is put into bubble_image or the image is removed from
 * the layout. A payload that is not a Marker throws ClassCastException after the base class has
 * already filled the window.
 */
package map.overlay;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;

import org.osmdroid.views.MapView;

import ru.soltetix.gps_iot.R;

/**
 * Popup for a map marker whose payload must be a Marker; it shows that item's icon and
 * keeps the item reachable through getItem() while the window is open.
 */
public class MarkerInfoWindow extends BasicInfoWindow {

    //------------------------------------------------------------------------------
    protected Marker item;

    //------------------------------------------------------------------------------
    public MarkerInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
    }

    //------------------------------------------------------------------------------
    @Override
    public void onClose() {
        super.onClose();
        // Cleared so getItem() returns null once the window is closed.
        item = null;
    }

    //------------------------------------------------------------------------------
    @Override
    public void onOpen(Object arg0) {
        super.onOpen(arg0);
        // Stored before the view check, so getItem() works even when the window has no view to
        // fill.
        item = (Marker) arg0;
        if (mView == null) {
            Log.w("OsmDroid",
                    "Error trapped, MarkerInfoWindow.open, mView is null!");
            return;
        }

        // The layout passed to the constructor must contain bubble_image for this lookup to find
        // the image view.
        ImageView iv = (ImageView) mView.findViewById(R.id.bubble_image);
        Drawable bubbleIcon = item.getIcon();
        if (bubbleIcon != null) {
            iv.setImageDrawable(bubbleIcon);
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv.setVisibility(View.VISIBLE);
        } else iv.setVisibility(View.GONE);
    }

    //------------------------------------------------------------------------------
    public Marker getItem() {
        return item;
    }
}
