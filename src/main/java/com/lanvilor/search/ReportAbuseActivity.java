package com.lanvilor.search;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.lanvilor.AndroidApp;
import com.lanvilor.MyUtils;
import com.lanvilor.R;
import com.lanvilor.common.EmailAddressValidator;
import com.lanvilor.common.RemoteApi;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ReportAbuseActivity extends Activity implements OnCheckedChangeListener {
    /**
     * Appended to the ABUSE_URL extra before hashing, to form the fileid sent with each report.
     */
    private static final String CHECK_PHRASE = "String to add to abuse link for md5 calculation";

    /** Dialog ID for this class dialogs */
    private static final int DIALOG_SEND_REPORT_PROGRESS = 0;

    /** Dialog ID for this class dialogs */
    private static final int DIALOG_SEND_REPORT_RESULT = 1;

    /** Dialog ID for this class dialogs */
    private static final int DIALOG_DESCRIPTION_REQUIRED = 2;

    /** Dialog ID for this class dialogs */
    private static final int DIALOG_CONFIRMATION_REQUIRED = 3;

    /** Dialog ID for this class dialogs */
    private static final int DIALOG_NAME_REQUIRED = 4;

    /** Dialog ID for this class dialogs */
    private static final int DIALOG_EMAIL_REQUIRED = 5;

    /** Dialog ID for this class dialogs */
    private static final int DIALOG_EMAIL_WRONG = 6;

    /** Dialog ID for this class dialogs */
    private static final int DIALOG_ADDRESS_REQUIRED = 7;

    /** Dialog ID for this class dialogs */
    private static final int DIALOG_PHONE_REQUIRED = 8;

    /**
     * Read in onStart to choose how the ad is shown.
     */
    private boolean mOrientationPortrait;

    /**
     * The current report task. The progress dialog's cancel listener and the result dialog both
     * read it, so it must be set before either dialog is shown.
     */
    private SendReportTask mTask;

    /**
     * Validates the reporter's e-mail address
     */
    private EmailAddressValidator mEmailValidator = new EmailAddressValidator();

    /**
     * Formats the digest as lowercase hex, two characters per byte. Values up to 0xf get a leading
     * zero, so byte 0x0a becomes "0a" rather than "a", and a 16-byte MD5 digest yields 32
     * characters. Calling digest() also resets the MessageDigest.
     */
    private static String digestToHexString(MessageDigest digest) {
        byte[] digestBytes = digest.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digestBytes.length; i++) {
            if ((digestBytes[i] & 0xff) <= 0xf) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(digestBytes[i] & 0xff));
        }
        return sb.toString();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        findViewById(R.id.report_abuse_confirmation).setVisibility((checkedId == R.id.report_abuse_report_copyrighted_materials) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_abuse);
        // The title is the app name, " - " and the ABUSE_FILENAME extra.
        setTitle(getResources().getString(R.string.app_name) + " - " + getIntent().getStringExtra("ABUSE_FILENAME"));
        ((RadioGroup) findViewById(R.id.report_abuse_type)).setOnCheckedChangeListener(this);
        ((Button) findViewById(R.id.report_abuse_send)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });
        // After a rotation, the previous instance's task comes back here and is pointed at this
        // activity, so its completion updates the current dialogs. On a fresh start this is null.
        mTask = (SendReportTask) getLastNonConfigurationInstance();
        if(mTask != null)
            mTask.attach(ReportAbuseActivity.this);
        mOrientationPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SEND_REPORT_PROGRESS:
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.report_abuse_in_progress));
                    // Cancelling the progress dialog, for example with the back button, cancels
                    // the task with interruption allowed. AsyncTask then skips onPostExecute, so
                    // no result dialog appears.
                    progressDialog.setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mTask.cancel(true);
                        }
                    });
                    return progressDialog;

            case DIALOG_SEND_REPORT_RESULT:
                    // doInBackground sets mException only when reportAbuse throws, so null means
                    // the report went through.
                    String message = mTask.mException == null ? getString(R.string.report_abuse_thanks) : getString(R.string.report_abuse_failed);
                    Builder messageDialogBuilder = new Builder(this);
                    messageDialogBuilder.setMessage(message).setPositiveButton(R.string.button_ok, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK closes the report screen whether the send succeeded or failed.
                            finish();
                        }
                    });
                    return messageDialogBuilder.create();

            case DIALOG_DESCRIPTION_REQUIRED:
                    return new Builder(this).setMessage(R.string.report_abuse_description_required).setPositiveButton(R.string.button_ok, null).create();

            case DIALOG_CONFIRMATION_REQUIRED:
                    return new Builder(this).setMessage(R.string.report_abuse_confirmation_required).setPositiveButton(R.string.button_ok, null).create();

            case DIALOG_NAME_REQUIRED:
                    return new Builder(this).setMessage(R.string.report_abuse_name_required).setPositiveButton(R.string.button_ok, null).create();

            case DIALOG_EMAIL_REQUIRED:
                    return new Builder(this).setMessage(R.string.report_abuse_email_required).setPositiveButton(R.string.button_ok, null).create();

            case DIALOG_EMAIL_WRONG:
                    return new Builder(this).setMessage(R.string.report_abuse_email_wrong).setPositiveButton(R.string.button_ok, null).create();

            case DIALOG_ADDRESS_REQUIRED:
                    return new Builder(this).setMessage(R.string.report_abuse_address_required).setPositiveButton(R.string.button_ok, null).create();

            case DIALOG_PHONE_REQUIRED:
                    return new Builder(this).setMessage(R.string.report_abuse_phone_number_required).setPositiveButton(R.string.button_ok, null).create();
        }

        // Unknown IDs fall back to the platform's handling.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only a real finish cancels the task. A configuration change also destroys the activity,
        // but the task is kept for the new instance.
        if (isFinishing() && mTask != null) {
            mTask.cancel(true);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (mTask != null) {
            // Detaching before the handover keeps the finished task from touching this destroyed
            // activity. onCreate of the new instance reattaches it.
            mTask.detach();
        }

        return mTask;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!((AndroidApp) getApplication()).isAccountPremium()) {
            MyUtils.updateAd(this, mOrientationPortrait || MyUtils.isScreenSizeLarge());
        }
    }

    protected void sendReport() {
        EditText description = (EditText) findViewById(R.id.report_abuse_description);

        if (description.length() == 0) {
            description.requestFocus();
            showDialog(DIALOG_DESCRIPTION_REQUIRED);
            return;
        }

        CheckBox confirmed = (CheckBox) findViewById(R.id.report_abuse_confirmation);
        RadioGroup abuseType = (RadioGroup) findViewById(R.id.report_abuse_type);

        if (abuseType.getCheckedRadioButtonId() == R.id.report_abuse_report_copyrighted_materials && ! confirmed.isChecked()) {
            confirmed.requestFocus();
            showDialog(DIALOG_CONFIRMATION_REQUIRED);
            return;
        }

        EditText name = (EditText) findViewById(R.id.report_abuse_name);

        if (name.length() == 0) {
            name.requestFocus();
            showDialog(DIALOG_NAME_REQUIRED);
            return;
        }

        EditText email = (EditText) findViewById(R.id.report_abuse_email);

        if (email.length() == 0) {
            email.requestFocus();
            showDialog(DIALOG_EMAIL_REQUIRED);
            return;
        }

        // The email is validated and sent trimmed.
        if (!mEmailValidator.isValid(email.getText().toString().trim())) {
            email.requestFocus();
            showDialog(DIALOG_EMAIL_WRONG);
            return;
        }

        EditText address = (EditText) findViewById(R.id.report_abuse_address);

        if (address.length() == 0) {
            address.requestFocus();
            showDialog(DIALOG_ADDRESS_REQUIRED);
            return;
        }

        EditText phone = (EditText) findViewById(R.id.report_abuse_phone_number);

        if (phone.length() == 0) {
            phone.requestFocus();
            showDialog(DIALOG_PHONE_REQUIRED);
            return;
        }

        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must supply MD5, so the missing-algorithm case is rethrown unchecked
            // instead of shown to the user.
            throw new RuntimeException(e);
        }

        // The hash input is the ABUSE_URL extra followed directly by CHECK_PHRASE. getBytes()
        // encodes it with the platform default charset.
        digest.update((getIntent().getStringExtra("ABUSE_URL") + CHECK_PHRASE).getBytes());

        String fileid = digestToHexString(digest);

        mTask = new SendReportTask(this);
        mTask.setAbuseMode(abuseType.getCheckedRadioButtonId() == R.id.report_abuse_report_abuse);
        // The argument order matters. doInBackground passes params[0] to params[6] to reportAbuse
        // in this order: URL, description, name, email, address, phone, fileid.
        mTask.execute(
            getIntent().getStringExtra("ABUSE_URL"),
            description.getText().toString(),
            name.getText().toString(),
            email.getText().toString().trim(),
            address.getText().toString(),
            phone.getText().toString(),
            fileid);

        // This is called on the UI thread right after execute. onPostExecute is posted to that
        // same thread, so it runs only after this method returns and cannot dismiss the dialog
        // before it exists.
        showDialog(DIALOG_SEND_REPORT_PROGRESS);
    }

    /**
     * Sends the report off the UI thread and stores any failure instead of throwing it. Between
     * detach and attach, mActivity is null.
     */
    class SendReportTask extends AsyncTask<String, Object, Object> {
        /**
         * Written on the background thread, and read on the UI thread by the result dialog after
         * onPostExecute.
         */
        private Exception mException;
        private boolean mIsAbuse;
        private ReportAbuseActivity mActivity;

        SendReportTask(ReportAbuseActivity activity) {
            attach(activity);
        }

        void attach(ReportAbuseActivity activity) {
            mActivity = activity;
        }

        void detach() {
            mActivity = null;
        }

        @Override
        protected Object doInBackground(String... params) {
            // getApplication() resolves through the enclosing activity that created the task, not
            // through mActivity, so it works while the task is detached.
            RemoteApi api = ((AndroidApp) getApplication()).getForSharedSoap();
            try {
                // Any exception from the remote call, checked or not, is caught and kept for the
                // result dialog.
                api.reportAbuse(mIsAbuse, params[0], params[1], params[2], params[3], params[4], params[5], params[6]);
            } catch (Exception e) {
                mException = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // While detached during a rotation there is no activity to update, so both dialogs are
            // left to the new instance.
            if (mActivity != null) {
                mActivity.dismissDialog(DIALOG_SEND_REPORT_PROGRESS);
                mActivity.showDialog(DIALOG_SEND_REPORT_RESULT);
            }
        }

        @Override
        protected void onPreExecute() {
        }

        void setAbuseMode(boolean isAbuse) {
            mIsAbuse = isAbuse;
        }
    }
}
