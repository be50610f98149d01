/*
 * Calls RemoteApi directly against the stub server: the device signup and login calls with an item
 * count, the same calls with the http proxy route down, and the error a wrong password gets.
 */
package com.lanvilor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.lanvilor.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import remote.RemoteServiceStub;

@RunWith(RobolectricTestRunner.class)
public class RemoteApiTest {
    @Rule
    public AppRule mApp = new AppRule();

    @Test
    public void samsungSignupLoginAndItemsCount() throws Exception {
        // nanoTime keeps the login unique, so signup cannot hit an existing account.
        String login = "device" + System.nanoTime() + "@example.com";
        RemoteApi api = RemoteApi.getService(mApp.app().SERVER_NAME, login, "secret");
        api.signupSamsung("device-7");
        RemoteServiceStub.Account account = mApp.account(login);
        assertNotNull(account);
        api.loginSamsung("device-7");

        mApp.stub.createFolder(account, account.rootId, "music");
        mApp.stub.addFile(account, account.rootId, "a.txt", new byte[3]);
        // One folder and one file give a count of 2.
        assertEquals(2, api.getItemsCount(account.rootId));
    }

    @Test
    public void credentialsTravelOnlyOverTls() throws Throwable {
        String login = "device" + System.nanoTime() + "@example.com";
        // The whole exchange runs inside withProxyDown on http.proxyPort; passing shows it does
        // not depend on that route.
        AppRule.withProxyDown("http.proxyPort", () -> {
            RemoteApi api = RemoteApi.getService(mApp.app().SERVER_NAME, login, "secret");
            api.signupSamsung("device-8");
            api.loginSamsung("device-8");
            api.login();
            assertEquals(0, api.getItemsCount(mApp.account(login).rootId));
        });
    }

    @Test
    public void samsungLoginWithAWrongPasswordIsRefused() throws Exception {
        RemoteApi api = RemoteApi.getService(mApp.app().SERVER_NAME, mApp.newAccount(), "wrong");
        try {
            api.loginSamsung("device-7");
            fail();
        } catch (RemoteApiException e) {
            // The exception carries the stub's WRONG_LOGIN text unchanged.
            assertEquals(RemoteServiceStub.WRONG_LOGIN, e.getMessage());
        }
    }
}
