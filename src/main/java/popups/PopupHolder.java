package popups;

/** The holder of OSMMapActivity's popup (field popupHolder); the screen calls no member of it. */
public class PopupHolder {
}
