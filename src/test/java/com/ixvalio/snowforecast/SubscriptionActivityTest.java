/*
 * Tests the paywall path. A test Facebook account signs in on the splash, a favourite resort is
 * set, and its configure screen is opened from the main list. Tapping download there while unpaid
 * shows the subscribe dialog, which leads to a subscription screen listing two offerings. One test
 * checks the offering labels, the links and a purchase that fails. The other marks the test store
 * account as paid and shows that the configure screen only learns of the purchase through a local
 * broadcast after it resumes.
 */
package com.ixvalio.snowforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.login.LoginManager;
import com.revenuecat.purchases.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.Spot;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest extends ServerTestBase {

    /**
     * Kept so the paid-purchase test can pause and resume the same configure screen after the
     * subscription screen closes.
     */
    private ActivityController<ConfigureActivity> configure;

    /** Logs in on the splash, adds Chamonix as the user's resort and opens its settings from the main screen. */
    private ConfigureActivity openConfigure() {
        Context app = SFLApplication.getAppContext();
        // The test account must be set before the login button is tapped, because the splash's
        // sign-in reads it.
        LoginManager.setTestAccount(app, "fb-7", "Ann Sub", "ann7@example.com", "https://example.com/a.png",
                Arrays.asList("email", "public_profile"));
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_fb_login).performClick();
        Intent[] main = new Intent[1];
        // The assignment inside the condition keeps the intent it consumes, which is later used to
        // build the main screen.
        waitFor(() -> (main[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // Spot 1 is marked favourite and saved before the main screen is built, so it is row 0 of
        // the resort list.
        Spot spot = AppPreferences.getInstance().getSpotStore().getSpot(1);
        spot.setFavorite(true);
        AppPreferences.getInstance().saveSpot(spot);
        Activity mainScreen = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
        ListView list = mainScreen.findViewById(R.id.list_resorts);
        // getView builds row 0 directly, so its configure button can be clicked without laying the
        // list out.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_configure_resort).performClick();
        configure = Robolectric.buildActivity(ConfigureActivity.class, shadowOf(mainScreen).getNextStartedActivity()).setup();
        // Runs the work the configure screen posted during setup, such as its data loads, before
        // it is returned.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return configure.get();
    }

    /** Taps download; unpaid, the subscribe dialog shows and its subscribe button opens the subscriptions screen. */
    private SubscriptionActivity subscribe(ConfigureActivity screen) {
        screen.findViewById(R.id.btn_download).performClick();
        // Unpaid, download opens subscriptionDialog instead of starting anything.
        assertTrue(screen.subscriptionDialog.isShowing());
        screen.subscriptionDialog.findViewById(R.id.btn_subscribe).performClick();
        SubscriptionActivity subs = Robolectric.buildActivity(SubscriptionActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        RecyclerView list = subs.findViewById(R.id.purchaseOfferingsList);
        // Waits until both offerings have been bound as rows; getChildAt below depends on that.
        waitFor(() -> list.getChildCount() == 2);
        return subs;
    }

    @Test
    public void listsOfferingsUnpaidPurchaseFailsAndLinksOpen() {
        SubscriptionActivity subs = subscribe(openConfigure());
        RecyclerView list = subs.findViewById(R.id.purchaseOfferingsList);
        assertEquals("Premium (1 month)", ((TextView) list.getChildAt(0).findViewById(R.id.txt_offering_title)).getText().toString());
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.txt_offering_price)).getText().toString().contains("29.99"));

        subs.findViewById(R.id.btn_privacy).performClick();
        assertEquals("https://localhost:" + server.port() + "/pages/privacy", shadowOf(subs).getNextStartedActivity().getDataString());
        subs.findViewById(R.id.btn_tandc).performClick();
        assertEquals("https://localhost:" + server.port() + "/pages/terms", shadowOf(subs).getNextStartedActivity().getDataString());
        subs.findViewById(R.id.btn_support).performClick();
        Intent mail = shadowOf(subs).getNextStartedActivity();
        assertTrue(mail.getDataString().startsWith("mailto:app-support@"));
        // The support mail's text includes the signed-in name and email, percent-encoded.
        assertTrue(mail.getDataString().contains("Ann%20Sub%20ann7%40example.com"));

        // The account is not paid, so the purchase fails. The screen finishes and the store's
        // reason is shown as a toast.
        list.getChildAt(0).performClick();
        waitFor(subs::isFinishing);
        assertEquals("Purchases are not available: no store account", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriptionStateFollowsAPaidPurchase() {
        List<String> actions = new ArrayList<>();
        // The receiver is registered before the flow starts, so no general notification is missed.
        // It records only each intent's "action" extra.
        LocalBroadcastManager.getInstance(SFLApplication.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getStringExtra("action"));
            }
        }, new IntentFilter("com.cemas.snowforecast.intent.action.GENERAL_NOTIFICATION"));
        ConfigureActivity screen = openConfigure();
        SubscriptionActivity subs = subscribe(screen);

        // Set before the tap, so the second offering's purchase succeeds.
        Purchases.setTestStoreAccountPaid(true);
        ((RecyclerView) subs.findViewById(R.id.purchaseOfferingsList)).getChildAt(1).performClick();
        waitFor(subs::isFinishing);
        assertEquals(subs.getString(R.string.purchase_successful), ShadowToast.getTextOfLatestToast());
        // A successful purchase alone sends no "subscriptionPurchased" broadcast.
        assertFalse(actions.contains("subscriptionPurchased"));

        // Resuming the configure screen is what makes it re-check the subscription and broadcast
        // the purchase.
        configure.pause().resume();
        waitFor(() -> actions.contains("subscriptionPurchased"));
        screen.findViewById(R.id.btn_download).performClick();
        // Now that the user is paid, download starts instead of showing the dialog, and the button
        // offers Cancel.
        assertEquals(screen.getString(R.string.cancel), ((TextView) screen.findViewById(R.id.btn_download)).getText().toString());
    }
}
