/*
 * Performs a login or signup in the background, chosen by the intent action, and reports the
 * outcome to the activity that started it. On success the task stores the premium flag in
 * preferences, hands the root folder to the application and returns RESULT_OK. On failure it
 * builds an error message and shows a dialog offering switch account, exit and, unless the error
 * was a RemoteApiException, retry. Across a configuration change the running task is detached from
 * the old instance, passed on through onRetainNonConfigurationInstance and reattached in onCreate.
 */
package com.lanvilor.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lanvilor.AndroidApp;
import com.lanvilor.MyUtils;
import com.lanvilor.R;
import com.lanvilor.common.RemoteApi;
import com.lanvilor.common.RemoteApiException;
import com.lanvilor.common.RemoteFile;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParserException;

public class LoginProcessActivity extends Activity
{

	private static final int DIALOG_LOGIN_RESULT = 0;

	/**
	 * Static so the message and retry choice set by the task reach whichever activity instance
	 * builds the error dialog; the task sets both before calling showDialog.
	 */
	private static boolean sShouldRetry = true;
	private static String sErrorMessage;

	private LoginTask mTask;
	private boolean mRegister;

	private AndroidApp mForSharedApp;

	/**
	 * Cancels the task and marks the app as quit, so the RESULT_CANCELED seen by LoginActivity
	 * makes it finish too.
	 */
	@Override
	public void onBackPressed()
	{
		mTask.cancel(true);
		mForSharedApp.setQuited(true);
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!MyUtils.isScreenSizeLarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_login_process);
		mForSharedApp = (AndroidApp) getApplication();
		// A non-null value is the task retained from the instance destroyed by a configuration
		// change; it is reattached instead of starting a second request.
		mTask = (LoginTask) getLastNonConfigurationInstance();
		if (mTask == null)
		{
			String intentAction = getIntent().getAction();
			if (intentAction.equals(AndroidApp.ACTION_REGISTER)) mRegister = true;
			else if (intentAction.equals(AndroidApp.ACTION_LOGIN)) mRegister = false;
			else throw new IllegalArgumentException("Invalid intent");
			mTask = new LoginTask(this, mRegister);
			mTask.execute();
		}
		else
		{
			mTask.attach(this);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_LOGIN_RESULT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.auth_error)
					.setMessage(sErrorMessage).setCancelable(false)
					.setNeutralButton(R.string.auth_switch_account, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// RESULT_FIRST_USER is neither OK nor cancelled, so LoginActivity
							// stays open and shows its buttons again.
							mForSharedApp.logout();
							setResult(RESULT_FIRST_USER);
							finish();
						}
					}).setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							mForSharedApp.setQuited(true);
							setResult(Activity.RESULT_CANCELED);
							finish();
						}
					});
			// The retry button appears only when sShouldRetry is set, which holds for every error
			// except RemoteApiException.
			if (sShouldRetry)
			{
				builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Removed, not dismissed, so the next failure builds the dialog with its own
						// message and buttons.
						removeDialog(DIALOG_LOGIN_RESULT);
						mTask = new LoginTask(LoginProcessActivity.this, mRegister);
						mTask.execute();
					}
				});
			}
			
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The task is cancelled only when the activity is really finishing; on a configuration change
	 * it is handed to the next instance instead.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (isFinishing() && mTask != null)
			mTask.cancel(true);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Detaching drops the reference to the instance being destroyed; until reattach,
		// onPostExecute returns without acting.
		mTask.detach();
		return mTask;
	}

	/**
	 * Static nested class, so the task keeps no implicit reference to the outer activity and holds
	 * one only through attach.
	 */
	static class LoginTask extends AsyncTask<Object, Integer, RemoteFile>
	{
		private LoginProcessActivity mActivity;
		private Exception mException;
		private RemoteApi mForSharedSoap;
		private boolean mRegister;
		private boolean mAccountPremium;

		LoginTask(LoginProcessActivity activity, boolean register)
		{
			attach(activity);
			mForSharedSoap = activity.mForSharedApp.getForSharedSoap();
			mRegister = register;
		}

		void attach(LoginProcessActivity activity)
		{
			mActivity = activity;
		}

		void detach()
		{
			mActivity = null;
		}

		/**
		 * Runs signup or login, then fetches the root and the premium status; any exception is
		 * stored for onPostExecute, and the result stays null if signup, login or getRoot fails.
		 */
		@Override
		protected RemoteFile doInBackground(Object... params)
		{
			RemoteFile result = null;
			try
			{
				if (mRegister) mForSharedSoap.signup();
				else mForSharedSoap.login();
				result = mForSharedSoap.getRoot();
				mAccountPremium = mForSharedSoap.checkAccountPremium();
				return result;
			}
			catch (Exception e)
			{
				mException = e;
				return result;
			}
		}

		@Override
		protected void onPostExecute(RemoteFile result)
		{
			if (mActivity == null) return;
			if (mException == null)
			{
				Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
				prefsEditor.putBoolean(AndroidApp.ACCOUNT_PREMIUM_KEY, mAccountPremium);
				prefsEditor.commit();
				mActivity.mForSharedApp.setRootFolder(result);
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
			}
			else
			{
				// XmlPullParserException and SoapFault map to fixed resource messages; any other
				// exception's localized message goes through translateMessage.
				if (mException instanceof XmlPullParserException) 
					sErrorMessage = mActivity.getResources().getString(R.string.error_xml_pull_parser);
				else if (mException instanceof SoapFault ) 
					sErrorMessage = mActivity.getResources().getString(R.string.error_host_unresolved);
				else sErrorMessage = mActivity.mForSharedApp.translateMessage(mException.getLocalizedMessage());
				sShouldRetry = !(mException instanceof RemoteApiException);
				mActivity.showDialog(DIALOG_LOGIN_RESULT);
			}
		}
	}

}
