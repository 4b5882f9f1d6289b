package markers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * A cluster of devices on the osmdroid map: one marker for several devices, with the count written over
 * its icon, and the box that holds them all (a tap zooms the map to it).
 */
public class ClusterMarker extends Marker {
    public final BoundingBox bounds;
    private final String count;
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClusterMarker(Context context, MapView mapView, BoundingBox bounds, int count) {
        super(mapView, context);
        this.bounds = bounds;
        this.count = String.valueOf(count);
        text.setColor(Color.WHITE);
        text.setFakeBoldText(true);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(14 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void drawAt(Canvas canvas, int x, int y, float orientation) {
        super.drawAt(canvas, x, y, orientation);
        // the centre of the icon, wherever the anchor puts it
        float cx = x + (0.5f - mAnchorU) * mIcon.getIntrinsicWidth();
        float cy = y + (0.5f - mAnchorV) * mIcon.getIntrinsicHeight();
        canvas.drawText(count, cx, cy - (text.ascent() + text.descent()) / 2, text);
    }
}
