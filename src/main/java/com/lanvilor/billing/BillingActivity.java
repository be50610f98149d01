package com.lanvilor.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lanvilor.R;

/**
 * Buy premium screen. Billing is not available here, so it says so and sells nothing; the
 * account's premium flag is left as the server reports it. Learn more opens the help page.
 */
public class BillingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.billing_title);
        setContentView(R.layout.billing_not_supported);

        findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url))));
            }
        });
    }
}
