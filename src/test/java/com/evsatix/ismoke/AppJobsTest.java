package com.evsatix.ismoke;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's jobs, started as the program starts: the Application class, then the launcher screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Test
    public void backArrowClosesTheScreen() {
        ActivityController<AutoCompleteActivity> screen = Robolectric.buildActivity(AutoCompleteActivity.class).setup();
        screen.get().findViewById(R.id.iv_back).performClick();
        assertTrue(screen.get().isFinishing());
    }
}
