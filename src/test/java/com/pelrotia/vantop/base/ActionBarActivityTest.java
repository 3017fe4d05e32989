/*
 * Checks that a screen based on ActionBarActivity that sets its own layout in onCreate still gets
 * a working back button: a click on the actionbar_left view finishes it.
 */
package com.pelrotia.vantop.base;

import android.app.Activity;
import android.os.Bundle;

import com.pelrotia.vantop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActionBarActivityTest {

    /** A screen that sets its layout after onCreate rather than through @ContentView. */
    public static class LateLayout extends ActionBarActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The layout must contain actionbar_left, because the test clicks that view after
            // setup.
            setContentView(R.layout.server_settings);
        }
    }

    @Test
    public void theBackButtonOfALateLayoutCloses() {
        Activity screen = Robolectric.buildActivity(LateLayout.class).setup().get();
        screen.findViewById(R.id.actionbar_left).performClick();
        assertTrue(screen.isFinishing());
    }
}
