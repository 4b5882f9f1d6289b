package markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.yandex.runtime.image.ImageProvider;

import ru.soltetix.gps_iot.R;

/** The icon of a cluster of placemarks on the Yandex map: a round badge with the given text (the count). */
public class ClusterIcon extends ImageProvider {
    private final Context context;
    private final String text;

    public ClusterIcon(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public String getId() {
        return "cluster_" + text;
    }

    @Override
    public Bitmap getImage() {
        float density = context.getResources().getDisplayMetrics().density;
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextSize(14 * density);
        text.setTextAlign(Paint.Align.CENTER);
        // the badge grows with the text, so long counts stay inside it
        float radius = Math.max(16 * density, text.measureText(this.text) / 2 + 6 * density);
        int size = (int) (2 * radius);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(context.getResources().getColor(R.color.soltetix_map_aprox_stroke) | 0xFF000000);
        canvas.drawCircle(radius, radius, radius, fill);
        canvas.drawText(this.text, radius, radius - (text.ascent() + text.descent()) / 2, text);
        return bitmap;
    }
}
