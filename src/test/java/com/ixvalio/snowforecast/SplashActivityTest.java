/*
 * Checks the signed-out splash. The login panel shows first. A Facebook sign-in that is dropped,
 * simulated by pausing and resuming without a result, briefly shows the progress panel and then
 * returns to the login panel.
 */
package com.ixvalio.snowforecast;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends ServerTestBase {

    @Test
    public void loggedOutShowsLoginPanelAndCancelledSignInShowsItAgain() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_login).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.ll_progress).getVisibility());

        splash.findViewById(R.id.btn_fb_login).performClick();
        // The pause and resume stand in for leaving to the login flow and coming back. Progress
        // must show right away and then give way to the login panel once the sign-in reports no
        // account.
        controller.pause().resume();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_progress).getVisibility());
        waitFor(() -> splash.findViewById(R.id.ll_login).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, splash.findViewById(R.id.ll_progress).getVisibility());
    }
}
