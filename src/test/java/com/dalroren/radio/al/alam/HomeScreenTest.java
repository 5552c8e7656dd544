/*
 * Checks navigation and theming shared by the app's screens under Robolectric. The first test
 * finds a list row on HomeActivity by its label, clicks it, builds the activity that click started
 * and presses its Up button. The second binds a Radio264104 station screen to a created
 * AudioService and compares its control colours with the theme's colour resources.
 */
package com.dalroren.radio.al.alam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The home screen opens the screen tapped in its list, and each screen, on the base all screens
 * share, shows its title and the toolbar's colours and goes back up to the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Test
    public void aScreenOpenedFromHomeGoesBackUpToIt() {
        Activity home = Robolectric.setupActivity(HomeActivity.class);
        // The list is the first child of the content view; rows are matched by their toString
        // label.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("Web page 158185".equals(list.getItemAtPosition(i).toString())) {
                position = i;
            }
        }
        list.performItemClick(null, position, position);
        // Robolectric records started activities instead of launching them, so the intent is read
        // back and the next screen is built from it.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(new ComponentName(home, Html158185.class), opened.getComponent());

        AppCompatActivity screen = Robolectric.buildActivity(Html158185.class, opened).setup().get();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Web page 158185", bar.getTitle().toString());
        assertTrue(bar.isShowing());
        // Only the home-as-up bit is masked in; the other display options are not checked.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Up must start HomeActivity with CLEAR_TOP and finish the current screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(home, HomeActivity.class), up.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(screen.isFinishing());
    }

    /** The toolbar theme's colour backs the station's controls, its text colour their text. */
    @Test
    public void aStationTakesTheToolbarColours() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        // Registering the service's binder lets the station screen's bindService connect to this
        // created service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(null));

        ActivityController<Radio264104> controller = Robolectric.buildActivity(Radio264104.class).setup();
        Activity station = controller.get();
        // Idling runs the posted work, including the service connection, before the views' colours
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getResources().getColor(R.color.primary),
                ((ColorDrawable) station.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(app.getResources().getColor(R.color.toolbar_text),
                ((TextView) station.findViewById(R.id.track_title)).getCurrentTextColor());
        // Closed, so that the screen does not go on hearing the player's broadcasts in later tests.
        controller.pause().stop().destroy();
        service.destroy();
    }
}
