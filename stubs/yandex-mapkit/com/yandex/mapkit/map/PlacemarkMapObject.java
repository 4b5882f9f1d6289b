/*
 * Stand-in for Yandex MapKit (not served by any registry): keeps state so the app's code runs; draws nothing.
 * getIcon/getView are the stand-in's own, so tests can read what a placemark shows.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

public class PlacemarkMapObject extends MapObject {
    private Point geometry;
    private ImageProvider icon;
    private ViewProvider view;

    PlacemarkMapObject(Map map, MapObject parent, Point geometry) {
        super(map, parent);
        this.geometry = geometry;
    }

    public Point getGeometry() {
        return geometry;
    }

    public void setGeometry(Point geometry) {
        this.geometry = geometry;
    }

    public void setIcon(ImageProvider icon) {
        this.icon = icon;
        this.view = null;
    }

    /**
     * The style is ignored here; MapKit places the view by the style's anchor.
     */
    public void setView(ViewProvider view, IconStyle style) {
        this.view = view;
        this.icon = null;
    }

    public ImageProvider getIcon() {
        return icon;
    }

    public ViewProvider getView() {
        return view;
    }
}
