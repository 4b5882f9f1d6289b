package markers;

import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.PlacemarkMapObject;

/**
 * One device on the Yandex map: its placemark, the balloon (label) shown over it and its accuracy circle,
 * kept together so a refresh moves them as one; and the drawing order and balloon anchor all the Yandex
 * screens share: circle under the placemark, the balloon over both.
 */
public class MapStyle {
    public static final float CIRCLE_Z_INDEX = 5f;
    public static final float PLACEMARK_Z_INDEX = 10f;
    public static final float LABEL_Z_INDEX = 20f;
    public static final float CIRCLE_STROKE_WIDTH = 2f;
    /** Over 1, the balloon stands that part of its height above the point, clear of the device's icon. */
    public static final float LABEL_ANCHOR_Y = 1.25f;

    public PlacemarkMapObject placemark;
    public PlacemarkMapObject label;
    public CircleMapObject circle;

    public MapStyle(long sid) {
    }
}
