/*
 * Checks how the premium flag on an account decides whether the root screen shows an ad, and what
 * the billing screen offers. Each test makes an account through the AppRule, logs in and looks at
 * the root activity. The second test sets the flag before logging in.
 */
package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvilor.billing.BillingActivity;
import com.lanvilor.search.PublicSearchTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    @Rule
    public AppRule mApp = new AppRule();

    /**
     * Reads the ad view's private mRequest field by reflection. The tests take a non-null value to
     * mean an ad was requested, and null to mean none was.
     */
    private static Object adRequest(Activity activity) {
        return ReflectionHelpers.getField(activity.findViewById(R.id.adView), "mRequest");
    }

    @Test
    public void freeAccountsGetTheAdAndBillingSellsNothing() {
        String login = mApp.newAccount();
        RootActivity root = mApp.logIn(login).get();
        assertEquals(View.VISIBLE, root.findViewById(R.id.adViewFrame).getVisibility());
        assertNotNull(adRequest(root));

        // With billing not supported, the buy-premium screen shows only a message, and its button
        // opens the help address with ACTION_VIEW.
        AppRule.clickMenu(root, R.id.menu_buy_premium);
        BillingActivity billing = PublicSearchTest.open(root, BillingActivity.class);
        assertEquals(billing.getString(R.string.billing_not_supported_message), ((TextView) billing.findViewById(R.id.message)).getText().toString());
        AppRule.click(billing.findViewById(R.id.button1));
        Intent help = shadowOf(billing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(billing.getString(R.string.help_url), help.getDataString());
        // Going through the billing screen leaves the account, and the app's view of it, free.
        assertFalse(mApp.account(login).premium);
        assertFalse(mApp.app().isAccountPremium());
    }

    @Test
    public void premiumAccountsGetNoAd() {
        String login = mApp.newAccount();
        // Set on the account before logIn, so the session starts as premium.
        mApp.account(login).premium = true;
        RootActivity root = mApp.logIn(login).get();
        assertTrue(mApp.app().isAccountPremium());
        assertEquals(View.GONE, root.findViewById(R.id.adViewFrame).getVisibility());
        assertNull(adRequest(root));
    }
}
