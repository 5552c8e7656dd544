/*
 * Boots one screen under Robolectric with native graphics so that it can be inspected by hand.
 * First it registers an AudioService binder. The screen is then built and the main looper is run
 * forward. Next it prints the visible text of the window and of any dialog that is showing. Last
 * it renders the window's decor view into a PNG. startHostServices has to run before the activity
 * is built, so that any bind made during setup reaches that service instance.
 */
package com.dalroren.radio.al.alam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric: the home screen, or the screen that -Dscreen names (e.g.
 * -Dscreen=Radio264540). It lets the screen settle, prints what it shows and writes a picture of
 * it to target/screen-NAME.png. Run with {@code mvn -B -o test -Dtest=Start [-Dscreen=NAME]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // With no -Dscreen property the home screen is started.
        String screen = System.getProperty("screen", "HomeActivity");
        startHostServices();

        // The name is resolved in this class's package. An unknown name throws
        // ClassNotFoundException, and a class that is not an Activity makes asSubclass throw
        // ClassCastException.
        Class<? extends Activity> screenClass =
                Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible, so it is laid out when it returns.
        Activity activity = Robolectric.buildActivity(screenClass).setup().get();
        // Robolectric's main looper is paused, so work posted or delayed by the screen runs only
        // here: the clock moves two seconds and every task due in that span runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("Screen: " + screen);
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root);
        // getLatestDialog is null when no dialog was ever created. It can also be a dialog already
        // dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }

        File png = new File("target/screen-" + screen + ".png");
        // The bitmap takes the decor view's laid-out size. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file lands in the build's target directory, which must already exist. The stream is
        // closed in finally even when compress throws.
        OutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * The host's part. As a device does, AudioService, which the screens bind to, is created and
     * hands over its binder. No screen fetches anything as it starts, so no server is started.
     */
    private void startHostServices() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate only, the way the system does before the first
        // bind.
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService for this component now connects to the binder that this one instance
        // returns.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Prints the text of every shown text view, in layout order: titles, list rows, labels. */
    private static void print(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text print nothing, so blank placeholders add no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth first in index order, which gives the on-screen reading
            // order for plain layouts.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
