/*
 * Lists the packages of the current RevenueCat offering and buys one when tapped. onResume fetches
 * offerings each time and, when a current offering exists, fills the RecyclerView with an
 * OfferingsAdapter whose click listener starts the purchase. The outcome is shown as a toast and
 * the screen then closes. The other buttons open the privacy and terms pages on the configured
 * host, or a prefilled support email.
 */
package com.ixvalio.snowforecast;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionActivity extends BaseActivity {

    private RecyclerView offeringsList;
    /**
     * Empty until the first fetch, then replaced by the current offering's packages on each
     * resume.
     */
    private List<Package> availablePackages = new ArrayList<>();

    /**
     * Passed to every new adapter, so a tap on any row starts a purchase of that package.
     */
    private OfferingsAdapter.OnPackageClickListener packageClickListener = new OfferingsAdapter.OnPackageClickListener() {
        @Override
        public void onPackageClick(Package pack) {
            Log.d("SubscriptionActivity", "Purchases onItemClick: ");
            purchasePackage(pack);
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscription);

        this.setTitle(getString(R.string.subscriptions));

        offeringsList = findViewById(R.id.purchaseOfferingsList);

        // The adapter is set later, once offerings arrive, so the list stays empty until then.
        offeringsList.setLayoutManager(new LinearLayoutManager(this));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetched on every resume, so the list is refreshed on return. An error or a missing
        // current offering leaves the list as it was.
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onError(PurchasesError purchasesError) {
            }

            @Override
            public void onReceived(Offerings offerings) {
                if (offerings.getCurrent() != null) {
                    availablePackages = offerings.getCurrent().getAvailablePackages();
                    offeringsList.setAdapter(new OfferingsAdapter(availablePackages, packageClickListener));
                }
            }
        });
    }

    private void purchasePackage(Package pack) {
        // Success and failure, including a user cancel, both show a toast and close the screen; a
        // failure shows the library's error message.
        Purchases.getSharedInstance().purchase(new PurchaseParams.Builder(this, pack).build(), new PurchaseCallback() {
            @Override
            public void onCompleted(@NonNull StoreTransaction storeTransaction, @NonNull CustomerInfo customerInfo) {

                showPurchaseResult(true, "");
            }

            @Override
            public void onError(@NonNull PurchasesError purchasesError, boolean userCancelled) {

                showPurchaseResult(false, purchasesError.getMessage());

            }

        });
    }

    /**
     * Back simply finishes this screen.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    private void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    private void showPurchaseResult(boolean success, String message) {
        if (success) {
            Toast.makeText(this, R.string.purchase_successful, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        this.finish();
    }

    /**
     * The privacy and terms links are built from the AppPreferences host when clicked.
     */
    public void doAction(View v) {

        Log.d("SubscriptionActivity", "Purchases doAction: " + v.getId());

        switch (v.getId()) {
            case R.id.btn_privacy:
                openUrl("https://" + AppPreferences.getInstance().getHost() + "/pages/privacy");
                break;
            case R.id.btn_tandc:
                openUrl("https://" + AppPreferences.getInstance().getHost() + "/pages/terms");
                break;
            case R.id.btn_support:
                // The support subject carries the user's name and email as AppPreferences
                // holds them at click time.
                String sub = "Info request from " + AppPreferences.getInstance().getName() + " " + AppPreferences.getInstance().getEmail();
                // Subject and body are URI-encoded into the mailto query so that spaces and
                // symbols survive in the mail app.
                String data = "subject="+Uri.encode(sub)+"&body="+Uri.encode("(Android) Mountain-Weather.example v3.3.03(2033)");
                Log.d("SubscriptionActivity", "doAction: " + data);

                openUrl("mailto:app-support@mountain-weather.example?"+data);
                break;
        }
    }

}
