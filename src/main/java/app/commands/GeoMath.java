package app.commands;

/**
 * Утилита для геометрических вычислений
 */
public abstract class GeoMath {

    /**
     * Вычисление угла от точки (lat1,lon1) до точки (lat2,lon2):
     * угол 0 северное направление,
     * угол 90 точка находится на востоке от первой,
     * угол 180 южное направление,
     * угол 270 точка находится на западе от первой.
     */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        // Converts degrees to radians by hand, using the same pi constant throughout.
        double latitude1 = 3.141592653589793 * lat1 / 180;
        double latitude2 = 3.141592653589793 * lat2 / 180;

        double cosLatitude1 = Math.cos(latitude1);
        double cosLatitude2 = Math.cos(latitude2);
        double sinLatitude1 = Math.sin(latitude1);
        double sinLatitude2 = Math.sin(latitude2);

        double longDiff = 3.141592653589793 * lon2 / 180 - 3.141592653589793 * lon1 / 180;

        double cosLongDiff = Math.cos(longDiff);
        double sinLongDiff = Math.sin(longDiff);

        double y = sinLongDiff * cosLatitude2;
        double x = cosLatitude1 * sinLatitude2 - sinLatitude1 * cosLatitude2 * cosLongDiff;

        // atan only covers -90..90 degrees, so 180 is added below when x is negative. Identical
        // points give 0/0, and the result is NaN.
        double fiBearing = Math.toDegrees(Math.atan(-y / x));

        double bearing = x < 0 ? fiBearing += 180.0 : fiBearing;

        double result1 = -Math.toRadians(((bearing + 180D) % 360D) - 180D);

        // Wraps into [0, 2π) and converts back to degrees, so the result lies in [0, 360).
        // Example: (0,0) to (0,1) gives x = 0 and atan(-∞) = -90, which ends as 90, due east.
        return (result1 - Math.floor(result1 / 6.283185307179586D) * 6.283185307179586D) * 180D / 3.141592653589793;

    }

}
