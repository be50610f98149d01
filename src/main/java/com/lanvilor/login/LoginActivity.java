/*
 * Runs the sign-in entry screen. On launch it either finishes at once (when the application's quit
 * flag is set), goes straight to RootActivity (when an account is configured and saved state can
 * be restored), or shows the login and register buttons. Each button clears the user files
 * directory and opens a dialog whose positive button becomes enabled only when the text watchers
 * find valid input. Confirming a dialog commits the entered credentials to the default shared
 * preferences and starts LoginProcessActivity for a result, which onActivityResult turns into
 * RootActivity or closes this screen.
 */
package com.lanvilor.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvilor.AndroidApp;
import com.lanvilor.MyUtils;
import com.lanvilor.R;
import com.lanvilor.RootActivity;

import java.io.File;
import java.io.IOException;

public class LoginActivity extends Activity implements OnClickListener
{
	/**
	 * Both request codes get the same handling in onActivityResult; only the action put on the
	 * intent tells LoginProcessActivity whether to log in or register.
	 */
	protected static final int LOGIN_REQUEST_CODE = 0;
	protected static final int REGISTER_REQUEST_CODE = 1;

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_LOGIN_ENTRY = 0;
	private static final int DIALOG_REGISTER_ENTRY = 1;

	private Button mButtonLogin;
	private Button mButtonRegister;

	/**
	 * Set in onCreateDialog and read by the login text watchers, which only fire after the dialog
	 * has been built.
	 */
	AlertDialog mLoginDialog;
	String mUsername;
	String mPassword;
	/**
	 * Guards the one-time disabling of the positive button on the first show of the login dialog.
	 */
	boolean mLoginDialogCreated;
	private boolean mLoginUsernameValid;
	private boolean mLoginPasswordValid;
	AlertDialog mRegisterDialog;
	boolean mRegisterDialogCreated;
	/**
	 * Starts empty, not null, because the register username watcher calls equals on it before any
	 * password may have been typed.
	 */
	String mRegisterPassword = "";
	String mRegisterPasswordConfirm = "";
	boolean mRegisterUsernameValid;
	boolean mRegisterPasswordValid;

	private AndroidApp mForSharedApp;
	
	/**
	 * Results other than RESULT_OK and RESULT_CANCELED leave this screen showing; for example,
	 * RESULT_FIRST_USER from "switch account" in LoginProcessActivity returns the user to the two
	 * buttons.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == LOGIN_REQUEST_CODE || requestCode == REGISTER_REQUEST_CODE)
		{
			// The quit flag that LoginProcessActivity sets on back or exit is cleared for every
			// result, then RESULT_CANCELED finishes this activity as well.
			mForSharedApp.setQuited(false);
			if (resultCode == Activity.RESULT_OK)
			{
				startActivity(new Intent(this, RootActivity.class));
				finish();
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				finish();
				return;
			}
		}
	}
	/**
	 * Both buttons first delete the directory returned by getUserFilesDir, so no files stay in it
	 * before a new sign-in starts.
	 */
	public void onClick(View v)
	{
		if (v == mButtonLogin)
		{
			MyUtils.deleteDirectory(new File(mForSharedApp.getUserFilesDir()));
			showDialog(DIALOG_LOGIN_ENTRY);
			// showDialog builds each dialog once and reuses it, so the positive button is disabled
			// only on the first show; on later shows it keeps whatever state the watchers last
			// set.
			if (!mLoginDialogCreated)
			{
				mLoginDialogCreated = true;
				mLoginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		}
		else if (v == mButtonRegister)
		{
			MyUtils.deleteDirectory(new File(mForSharedApp.getUserFilesDir()));
			showDialog(DIALOG_REGISTER_ENTRY);
			if (!mRegisterDialogCreated)
			{
				mRegisterDialogCreated = true;
				mRegisterDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Portrait is forced unless the screen counts as large.
		if (!MyUtils.isScreenSizeLarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mForSharedApp = (AndroidApp) getApplication();
		// A set quit flag means a previous run chose to exit, so the flag is cleared and this
		// activity finishes.
		if (mForSharedApp.isQuited())
		{
			mForSharedApp.setQuited(false);
			finish();
		}
		else if (mForSharedApp.isAccountConfigured())
		{
			try
			{
				// Saved state is restored only when no root folder is loaded yet; a failure to
				// read it (IOException or ClassNotFoundException) falls back to a fresh login
				// through LoginProcessActivity.
				if (mForSharedApp.mRootFolder == null) mForSharedApp.restorePersistentState();
				startActivity(new Intent(this, RootActivity.class));
				finish();
			}
			catch (IOException e)
			{
				startActivityForResult(new Intent(AndroidApp.ACTION_LOGIN, Uri.EMPTY, this, LoginProcessActivity.class),
						LOGIN_REQUEST_CODE);
			}
			catch (ClassNotFoundException e)
			{
				startActivityForResult(new Intent(AndroidApp.ACTION_LOGIN, Uri.EMPTY, this, LoginProcessActivity.class),
						LOGIN_REQUEST_CODE);
			}
		}
		// The layout and button listeners are set up in every branch, including the ones that have
		// already called finish or started another activity.
		setContentView(R.layout.activity_login);
		mButtonLogin = (Button) findViewById(R.id.start_login);
		mButtonRegister = (Button) findViewById(R.id.start_register);
		mButtonLogin.setOnClickListener(this);
		mButtonRegister.setOnClickListener(this);

	}
	/**
	 * Each dialog is stored in a field as well as returned, because the text watchers reach its
	 * positive button through that field.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_LOGIN_ENTRY:
			final View loginView = LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
			final EditText usernameEdit = (EditText) loginView.findViewById(R.id.username_edit);
			final EditText passwordEdit = (EditText) loginView.findViewById(R.id.password_edit);
			usernameEdit.addTextChangedListener(new LoginUsernameTextWatcher());
			passwordEdit.addTextChangedListener(new LoginPasswordTextWatcher());
			// The positive button saves the typed username and password with commit, which writes
			// synchronously, before LoginProcessActivity is started; the negative button has no
			// listener and only dismisses.
			mLoginDialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.auth_login_title).setView(loginView)
					.setPositiveButton(R.string.auth_login, new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which)
						{
							Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
							prefsEditor.putString(AndroidApp.ACCOUNT_USERNAME_KEY, usernameEdit.getText().toString());
							prefsEditor.putString(AndroidApp.ACCOUNT_PASSWORD_KEY, passwordEdit.getText().toString());
							prefsEditor.commit();
							final Intent intent = new Intent(AndroidApp.ACTION_LOGIN, Uri.EMPTY, LoginActivity.this, LoginProcessActivity.class);
							startActivityForResult(intent, LOGIN_REQUEST_CODE);
						}
					}).setNegativeButton(R.string.button_cancel, null).create();
			dialog = mLoginDialog;
			break;
		case DIALOG_REGISTER_ENTRY:
			final View registerView = LayoutInflater.from(this).inflate(R.layout.dialog_register, null);
			final EditText registerUsernameEdit = (EditText) registerView.findViewById(R.id.username_edit);
			final EditText registerPasswordEdit = (EditText) registerView.findViewById(R.id.password_edit);
			final EditText confirmPasswordEdit = (EditText) registerView.findViewById(R.id.confirm_password_edit);
			// The whole terms-of-use string gets a normal style, a link to the terms URL and an
			// opaque light grey colour; LinkMovementMethod is what makes the URLSpan respond to
			// taps.
			SpannableString spanTermsOfUse = new SpannableString(getResources().getString(R.string.auth_terms_of_use));
			spanTermsOfUse.setSpan(new StyleSpan(Typeface.NORMAL), 0, spanTermsOfUse.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanTermsOfUse.setSpan(new URLSpan(getResources().getString(R.string.app_terms_of_use_url)), 0, spanTermsOfUse.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanTermsOfUse.setSpan(new ForegroundColorSpan(0xFFBBBBBB), 0, spanTermsOfUse.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			final TextView termsOfUse = (TextView) registerView.findViewById(R.id.terms_of_use);
			termsOfUse.setText(spanTermsOfUse);
			termsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
			registerUsernameEdit.addTextChangedListener(new RegisterUsernameTextWatcher());
			registerPasswordEdit.addTextChangedListener(new RegisterPasswordTextWatcher());
			confirmPasswordEdit.addTextChangedListener(new RegisterPasswordConfirmTextWatcher());
			// Built like the login dialog, but the positive button sends ACTION_REGISTER under
			// REGISTER_REQUEST_CODE.
			mRegisterDialog = new AlertDialog.Builder(LoginActivity.this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.auth_register_title)
					.setView(registerView).setPositiveButton(R.string.auth_register_button, new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which)
						{
							Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
							prefsEditor.putString(AndroidApp.ACCOUNT_USERNAME_KEY, registerUsernameEdit.getText().toString());
							prefsEditor.putString(AndroidApp.ACCOUNT_PASSWORD_KEY, registerPasswordEdit.getText().toString());
							prefsEditor.commit();
							final Intent intent = new Intent(AndroidApp.ACTION_REGISTER, Uri.EMPTY, LoginActivity.this, LoginProcessActivity.class);
							startActivityForResult(intent, REGISTER_REQUEST_CODE);
						}
					}).setNegativeButton(R.string.button_cancel, null).create();
			dialog = mRegisterDialog;
			break;
		// Ids other than the two above fall through to the default behaviour of Activity.
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	/**
	 * Sets the password flag to non-empty and enables Log in only when the username flag is also
	 * set; for example, username "a" with an empty password stays disabled until one character is
	 * typed into the password field.
	 */
	private class LoginPasswordTextWatcher implements TextWatcher
	{
		public LoginPasswordTextWatcher()
		{

		}
		public void afterTextChanged(Editable s)
		{
			mLoginPasswordValid = s.toString().length() > 0;
			mLoginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mLoginUsernameValid && mLoginPasswordValid);
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}
	}
	/**
	 * Mirror of the password watcher: records whether the username is non-empty and recomputes the
	 * same two-flag condition.
	 */
	private class LoginUsernameTextWatcher implements TextWatcher
	{

		public LoginUsernameTextWatcher()
		{

		}
		public void afterTextChanged(Editable s)
		{
			mLoginUsernameValid = s.toString().length() > 0;
			mLoginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mLoginUsernameValid && mLoginPasswordValid);
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}
	}
	/**
	 * Stores the confirmation text and compares it with the last password seen; it does not
	 * re-check password length, which is only updated by the password watcher.
	 */
	private class RegisterPasswordConfirmTextWatcher implements TextWatcher
	{

		public RegisterPasswordConfirmTextWatcher()
		{

		}
		public void afterTextChanged(Editable s)
		{
			mRegisterPasswordConfirm = s.toString();
			boolean passwordsMatch = mRegisterPasswordConfirm.equals(mRegisterPassword);
			mRegisterDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mRegisterUsernameValid && mRegisterPasswordValid && passwordsMatch);
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}
	}
	/**
	 * Register is enabled only when username and password are non-empty and both password fields
	 * match; for example, password "abc" with confirmation "ab" disables it, and typing "c" into
	 * the confirmation re-enables it through the confirm watcher.
	 */
	private class RegisterPasswordTextWatcher implements TextWatcher
	{

		public RegisterPasswordTextWatcher()
		{

		}
		public void afterTextChanged(Editable s)
		{
			mRegisterPassword = s.toString();
			mRegisterPasswordValid = mRegisterPassword.length() > 0;
			boolean passwordsMatch = mRegisterPassword.equals(mRegisterPasswordConfirm);
			mRegisterDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mRegisterUsernameValid && mRegisterPasswordValid && passwordsMatch);
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}
	}
	/**
	 * Rechecks the match from the stored strings, because a username edit alone changes neither
	 * password field.
	 */
	private class RegisterUsernameTextWatcher implements TextWatcher
	{

		public RegisterUsernameTextWatcher()
		{
		}
		public void afterTextChanged(Editable s)
		{
			mRegisterUsernameValid = s.toString().length() > 0;
			boolean passwordsMatch = mRegisterPassword.equals(mRegisterPasswordConfirm);
			mRegisterDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mRegisterUsernameValid && mRegisterPasswordValid && passwordsMatch);
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}
	}

}
