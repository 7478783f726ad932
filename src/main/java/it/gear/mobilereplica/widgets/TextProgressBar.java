/*
 * Progress bar that paints one line of white text centred over its own drawing. Each constructor
 * loads an asset typeface, a default label from resources and a text size chosen from the screen
 * metrics. The label can then be replaced through setTag, and every draw measures the current
 * label and centres it.
 */
package it.gear.mobilereplica.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.Common;

public class TextProgressBar extends ProgressBar {

    private Paint textPaint;

    private String text; // Text to draw

    private Rect bounds; // Bounding rect of the drawn text

    private Typeface font; // Font to use to paint text

    private int textSize = 24; // The text size

    private boolean isTablet;

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeProgressBar(context);
        bounds = new Rect();

    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeProgressBar(context);
        bounds = new Rect();

    }

    public TextProgressBar(Context context) {
        super(context);
        initializeProgressBar(context);
        bounds = new Rect();
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        // The view tag doubles as the label, so a tag set here must be a String.
        text = (String) tag;
        drawableStateChanged();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are measured relative to the baseline, so subtracting their centre centres the
        // glyphs: width 200 with bounds 0..80 gives x = 100 - 40 = 60; height 40 with bounds top
        // -18, bottom 0 gives y = 20 - (-9) = 29.
        bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int x = getWidth() / 2 - bounds.centerX();
        int y = getHeight() / 2 - bounds.centerY();
        canvas.drawText(text, x, y, textPaint);
    }

	 /**
     * *****************************************************************************************************************
     * METHOD THAT INITIALIZES PROGRESSBAR.
     *******************************************************************************************************************
     */
    private void initializeProgressBar(Context context) {
        font = Typeface.createFromAsset(context.getAssets(), "fonts/verdana.ttf");
        text = context.getResources().getString(R.string.pb_download_text);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);

        // computation to calculate device size
        DisplayMetrics dm = getResources().getDisplayMetrics();
        isTablet = Common.isTablet(context, dm);
        // Diagonal in inches from pixel size and density, e.g. 1080x1920 at 480 dpi gives about
        // 2203 / 480 = 4.59; with no metrics it is 0.
        double screenInches = (dm == null ? 0 : Math.sqrt((dm.widthPixels * dm.widthPixels)
                + (dm.heightPixels * dm.heightPixels)) / dm.densityDpi);
        // Phones keep size 24 only for diagonals from 4.5 to 4.8 inches, and tablets keep it
        // unless the density is medium; every other case drops to 18.
        if (!isTablet) {
            if (screenInches > 4.8 || screenInches < 4.5)
                textSize = 18;
        } else {
            if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
                textSize = 18;
        }
        textPaint.setTypeface(font);
        // The size is applied in raw pixels, with no density scaling.
        textPaint.setTextSize(textSize);

    }
}
