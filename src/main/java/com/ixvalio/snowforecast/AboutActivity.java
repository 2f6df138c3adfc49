/*
 * Shows the about screen: it fills in the signed-in user's name, and shows the email row only when
 * the stored address passes a simple shape check. Taps from its views reach doAction, which opens
 * web pages on the configured host, a prefilled support email, external profile pages or the
 * slides screen. Every external target goes through openUrl, which hands the URI to whatever
 * activity handles ACTION_VIEW.
 */
package com.ixvalio.snowforecast;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(this.getString( R.string.about ).toUpperCase());

        TextView user = findViewById(R.id.txt_user );
        user.setText(AppPreferences.getInstance().getName());
        String email = AppPreferences.getInstance().getEmail();
        LinearLayout ll_email = findViewById( R.id.ll_email);
        if( email.indexOf("@") > 0 && email.indexOf(".") > 0 ){
            TextView txt_email = findViewById(R.id.txt_email);
            txt_email.setText( AppPreferences.getInstance().getEmail() );
            ll_email.setVisibility(View.VISIBLE);
        }else{
            ll_email.setVisibility(View.GONE);
        }

        TextView version = findViewById(R.id.txt_version );
        version.setText("3.3.03");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void openUrl( String url )
    {
        // The system picks the handler by URI scheme, so https links open in a browser and the
        // mailto URI opens a mail app.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    public void doAction(View view) {

        switch (view.getId()) {
            case R.id.txt_privacy:
                openUrl("https://" + AppPreferences.getInstance().getHost() + "/pages/privacy" );
                break;
            case R.id.txt_deluserdata:
                openUrl("https://" + AppPreferences.getInstance().getHost() + "/pages/delete_account" );
                break;
            case R.id.txt_terms:
                openUrl("https://" + AppPreferences.getInstance().getHost() + "/pages/terms" );
                break;
            case R.id.txt_support:
                // Subject and body go into the mailto query as "subject=...&body=...", each
                // encoded so that characters such as & or # in a name stay in the subject.
                String subject = "Info request from " + AppPreferences.getInstance().getName() + " " + AppPreferences.getInstance().getEmail();
                String mailBody = "(Android) ExampleApp.example v3.3.03(2033)";
                subject = "subject=" + Uri.encode(subject);
                mailBody = "body=" + Uri.encode(mailBody);
                String queryString = subject + "&" + mailBody;
                Log.d("AboutActivity", "doAction: " + queryString );
                openUrl("mailto:app-support@exampleapp.example?" + queryString );
                break;
            case R.id.btn_slides:
                Intent intent = new Intent(this, SlidesActivity.class);
                startActivity(intent);
                break;
            case R.id.img_fb:
                openUrl("https://www.facebook.com/exampleapp" );
                break;
            case R.id.img_twitter:
                openUrl("https://twitter.com/exampleapp" );
                break;
            case R.id.img_instagram:
                openUrl("https://www.instagram.com/exampleapp/" );
                break;
        }

    }

}
