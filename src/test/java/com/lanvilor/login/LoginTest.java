package com.lanvilor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import com.lanvilor.AppRule;
import com.lanvilor.R;
import com.lanvilor.RootActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public AppRule mApp = new AppRule();

    @Test
    public void logInOpensTheFileList() {
        String login = mApp.newAccount();
        ActivityController<RootActivity> root = mApp.logIn(login);
        assertEquals(mApp.account(login).rootId, mApp.app().mRootFolder.getId());
    }
}
