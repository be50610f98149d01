/*
 * A dialog-style activity that asks the user to confirm cancelling a transfer. The intent action
 * picks the title, the question text and which service the Yes button stops. No simply closes the
 * activity.
 */
package com.lanvilor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class CancelLoadingServiceActivity extends Activity 
{
    /**
     * The launching intent must carry one of these two actions, which are compared as plain
     * strings.
     */
    static final String ACTION_CANCEL_DOWNLOAD = "com.lanvilor.ActionCancelDownload";
    static final String ACTION_CANCEL_UPLOAD = "com.lanvilor.ActionCancelUpload";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView; Android rejects window feature
        // requests after content is added.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.activity_cancel_loading_service);

        final Intent intent = getIntent();
        final String action = intent.getAction();
        
        final TextView textView = (TextView)findViewById(R.id.text);

        if (action.equals(ACTION_CANCEL_UPLOAD)) {
            setTitle(R.string.cancel_upload_title);
            textView.setText(R.string.cancel_upload_question);
        } else if (action.equals(ACTION_CANCEL_DOWNLOAD)) {
            setTitle(R.string.cancel_download_title);
            textView.setText(R.string.cancel_download_question);
        } else {
            new RuntimeException("Invalid action");
        }

        final Button yesButton = (Button)findViewById(R.id.button_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action is read again from getIntent when the button is clicked. That is the
                // same intent onCreate saw unless setIntent has replaced it.
                final String action = getIntent().getAction();

                if (action.equals(ACTION_CANCEL_UPLOAD)) {
                    // Stopping the service is what cancels the transfer, and the activity closes
                    // afterwards on either branch.
                    stopService(new Intent(CancelLoadingServiceActivity.this, UploadService.class));
                } else if (action.equals(ACTION_CANCEL_DOWNLOAD)) {
                    stopService(new Intent(CancelLoadingServiceActivity.this, DownloadService.class));
                }
                CancelLoadingServiceActivity.this.finish();
            }
        });

        final Button noButton = (Button)findViewById(R.id.button_no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CancelLoadingServiceActivity.this.finish();
            }
        });

        // The alert icon can only be set now because FEATURE_LEFT_ICON was requested before the
        // layout was inflated.
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
            android.R.drawable.ic_dialog_alert);
    }
}
