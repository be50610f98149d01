/*
 * Checks the report abuse form opened from a search result's context menu. Each send checks the
 * fields in a fixed order and shows one dialog for the first problem it finds. Once every field is
 * valid, the report is stored on the reporter's account in the stub, and a thank-you dialog
 * finishes the form. When the service refuses the call, a failure dialog shows and nothing is
 * stored. openReport shares a file from one account, logs in as another, and keeps that login and
 * file in fields for the asserts.
 */
package com.lanvilor.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvilor.AppRule;
import com.lanvilor.R;
import com.lanvilor.RootActivity;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import remote.RemoteServiceStub;

@RunWith(RobolectricTestRunner.class)
public class ReportAbuseTest {
    @Rule
    public AppRule mApp = new AppRule();

    private String mLogin;
    private RemoteServiceStub.Item mFile;

    /** Logs in, finds a shared file and opens Report abuse from its context menu. */
    private ReportAbuseActivity openReport() throws Exception {
        RemoteServiceStub.Account owner = mApp.account(mApp.newAccount());
        // The timestamp makes the name unique, so searching for it finds this file alone.
        mFile = mApp.stub.addFile(owner, owner.rootId, "bad" + System.nanoTime() + ".jpg", new byte[100]);
        mLogin = mApp.newAccount();
        RootActivity root = mApp.logIn(mLogin).get();
        SearchResultsActivity results = PublicSearchTest.results(PublicSearchTest.searchIntent(root, mFile.name));
        AppRule.contextMenu(AppRule.row((ListView) results.findViewById(R.id.search_results_listview), mFile.name),
                R.string.search_results_context_menu_report_abuse);
        return PublicSearchTest.open(results, ReportAbuseActivity.class);
    }

    private static void type(ReportAbuseActivity report, int field, String text) {
        ((EditText) report.findViewById(field)).setText(text);
    }

    /** Sends and checks the dialog that tells what is missing. */
    private static void sendExpecting(ReportAbuseActivity report, int message) {
        // The error dialog is confirmed, so the next send's dialog becomes the latest one.
        AppRule.click(report.findViewById(R.id.report_abuse_send));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(report.getString(message), shadowOf(dialog).getMessage());
        AppRule.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static void sendAndWaitFor(ReportAbuseActivity report, int message) {
        AppRule.click(report.findViewById(R.id.report_abuse_send));
        // The answer to a send comes later, so the test waits for an alert with exactly this
        // message, not just for any latest dialog.
        AppRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && report.getString(message).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
    }

    @Test
    public void eachFieldIsCheckedThenTheReportIsSent() throws Exception {
        ReportAbuseActivity report = openReport();
        sendExpecting(report, R.string.report_abuse_description_required);
        type(report, R.id.report_abuse_description, "Not mine");
        report.findViewById(R.id.report_abuse_report_copyrighted_materials).performClick();
        sendExpecting(report, R.string.report_abuse_confirmation_required);
        report.findViewById(R.id.report_abuse_confirmation).performClick();
        sendExpecting(report, R.string.report_abuse_name_required);
        type(report, R.id.report_abuse_name, "Ann Owner");
        sendExpecting(report, R.string.report_abuse_email_required);
        type(report, R.id.report_abuse_email, "ann@example");
        // ann@example is refused, while the named form below is accepted.
        sendExpecting(report, R.string.report_abuse_email_wrong);
        type(report, R.id.report_abuse_email, "Ann <ann@example.com>");
        sendExpecting(report, R.string.report_abuse_address_required);
        type(report, R.id.report_abuse_address, "1 Main St");
        sendExpecting(report, R.string.report_abuse_phone_number_required);
        type(report, R.id.report_abuse_phone_number, "555 0100");
        sendAndWaitFor(report, R.string.report_abuse_thanks);

        // The first seven strings of the stored report are compared, and the file is identified by
        // its download link.
        assertEquals(Arrays.asList("false", mFile.downloadLink(), "Not mine", "Ann Owner", "Ann <ann@example.com>", "1 Main St", "555 0100"),
                Arrays.asList(mApp.account(mLogin).reports.get(0)).subList(0, 7));
        AppRule.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(true, report.isFinishing());
    }

    @Test
    public void aRefusedReportShowsTheFailure() throws Exception {
        ReportAbuseActivity report = openReport();
        // The password was changed elsewhere, so the service refuses the app's call.
        ReflectionHelpers.setField(mApp.account(mLogin), "password", "changed");
        type(report, R.id.report_abuse_description, "Spam");
        type(report, R.id.report_abuse_name, "Ann Owner");
        type(report, R.id.report_abuse_email, "ann@example.com");
        type(report, R.id.report_abuse_address, "1 Main St");
        type(report, R.id.report_abuse_phone_number, "555 0100");
        sendAndWaitFor(report, R.string.report_abuse_failed);
        // A refused report leaves the account with none stored.
        assertEquals(0, mApp.account(mLogin).reports.size());
    }
}
