package it.gear.mobilereplica;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.base.R;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, for a person to see: `mvn -B test -Dtest=ShowApp` starts the stand-in backend,
 * runs the splash screen until the main screen shows the newsstand, prints what it shows and
 * writes target/screen.png. Not part of the test run (its name is not a test's).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class ShowApp extends AppTestCase {

    @Test
    public void show() throws Exception {
        // the native graphics load their NIO buffer classes at first use: here, not deep in a worker thread decoding a cover, where the stack overflows
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        MobileReplicaActivity activity = start();
        frames(activity);
        System.out.println("Screen: " + ((TextView) activity.findViewById(R.id.title)).getText());
        StringBuilder sections = new StringBuilder();
        for (int id : new int[] {R.id.sections, R.id.bottom_sections}) texts(activity.findViewById(id), sections);
        System.out.println("Drawer:" + sections);
        for (int i = 0; i < cellCount(activity); i++) {
            View cell = allCells(activity).getChildAt(i);
            StringBuilder buttons = new StringBuilder();
            for (int id : new int[] {R.id.button_open, R.id.preview_button, R.id.purchase_button}) {
                Button button = (Button) cell.findViewById(id);
                if (button.getVisibility() == View.VISIBLE) buttons.append(" [").append(button.getText()).append(']');
            }
            System.out.println("Newsstand: " + NewsstandTest.text(cell, R.id.image_title) + " - " + NewsstandTest.text(cell, R.id.number_year)
                    + " - " + NewsstandTest.text(cell, R.id.category) + buttons);
        }
        View screen = activity.getWindow().getDecorView();
        ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        grid(activity).requestLayout();
        frames(activity);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).getText().length() > 0) out.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
