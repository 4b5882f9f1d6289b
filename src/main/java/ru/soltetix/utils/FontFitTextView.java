/*
 * Sets a text size between 9 and 14 sp at which the text fits on one line inside the width minus
 * padding, refitting on measure, width change and text change.
 */
package ru.soltetix.utils;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class FontFitTextView extends AppCompatTextView {
    /**
     * Measuring copy, so trial sizes never change the view's own paint.
     */
    private Paint paint;

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.set(getPaint());
    }

    /**
     * Four halvings of 9..14 sp. If every trial fits, the sizes go 11.5, 12.75, 13.375, 13.6875,
     * so 14 is never chosen. If none fits, or padding leaves no width, 9 remains.
     */
    private void fitTextSize(String text, int maxWidth) {
        if (maxWidth <= 0) return;

        // Получаем доступную ширину с учетом отступов
        int availableWidth = maxWidth - getPaddingLeft() - getPaddingRight();

        // Границы размера шрифта
        float minTextSize = 9;
        float maxTextSize = 14;

        paint.set(getPaint());

        // Бинарный поиск оптимального размера шрифта
        float optimalSize = minTextSize;
        while (maxTextSize - minTextSize > 0.5f) {
            float midSize = (minTextSize + maxTextSize) / 2;
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, midSize, getResources().getDisplayMetrics()));

            float textWidth = paint.measureText(text);

            if (textWidth < availableWidth) {
                minTextSize = midSize;
                optimalSize = midSize;
            } else {
                maxTextSize = midSize;
            }
        }

        // Устанавливаем оптимальный размер
        setTextSize(TypedValue.COMPLEX_UNIT_SP, optimalSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);

        int measuredHeight = getMeasuredHeight();

        if (parentWidth > 0) {
            fitTextSize(getText().toString(), parentWidth);
        }

        // Width is forced to the spec size even for wrap_content; height stays as measured by the
        // superclass.
        setMeasuredDimension(parentWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        if (w != oldW) {
            fitTextSize(getText().toString(), w);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        // Before the first layout getWidth is 0, so fitting waits for onMeasure or onSizeChanged.
        fitTextSize(text.toString(), getWidth());
    }
}
