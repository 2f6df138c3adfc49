/*
 * Finds the app's launch activity through the package manager, starts it under Robolectric and
 * shows it. When a registration is given, it drives the sign-up screen, hands the splash a result
 * and resumes it, then builds and shows whatever activity the splash starts next. show prints
 * every visible text of the view tree and renders the window into a PNG.
 */
package com.ixvalio.snowforecast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app as Android would, under Robolectric, against the API server from
 * stubs/ on a free port. Not a test (its name keeps it out of the plain test command):
 * `mvn -o test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`, and with
 * `-Dlauncher.register="Name,email,password"` it registers through the sign-up screen and goes on
 * to the main screen. It prints the texts each screen shows and saves target/launcher-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends ServerTestBase {

    @Test
    public void launch() throws Exception {
        Context context = SFLApplication.getAppContext();
        // The activity class is read from the package's launch intent, so whichever activity the
        // manifest marks as launcher is the one started.
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> launcher = Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup();
        Activity splash = show(launcher.get());
        // With the property unset, only the first screen is shown.
        String register = System.getProperty("launcher.register", "");
        if (register.isEmpty()) {
            return;
        }
        // The value is split on commas into name, email and password, in the order of ids below. A
        // value with fewer than three parts throws when fields[i] is read.
        String[] fields = register.split(",");
        splash.findViewById(R.id.btn_reg).performClick();
        Activity access = Robolectric.buildActivity(AccessActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // Waits until the register page's button is in the view tree before the fields are filled.
        waitFor(() -> access.findViewById(R.id.registration_button) != null);
        int[] ids = {R.id.register_name, R.id.register_email, R.id.register_password};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) access.findViewById(ids[i])).setText(fields[i]);
        }
        show(access);
        access.findViewById(R.id.registration_button).performClick();
        waitFor(access::isFinishing);
        // The splash is paused, stopped, given the access screen's result as RESULT_CANCELED, then
        // restarted and resumed, as when returning from the access screen.
        launcher.pause().stop();
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        launcher.restart().resume();
        // Waits until the resumed splash has started its next activity.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        Activity mainActivity = Robolectric.buildActivity(
                Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        waitFor(() -> true);
        show(mainActivity);
    }

    private static Activity show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root);
        // Each side is at least 1 because Bitmap.createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        String file = "target/launcher-" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
        return activity;
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are TextViews too, so typed values and button labels are printed as
        // well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
