/*
 * Builds an advanced public search from a form and opens SearchResultsActivity with it. Choosing a
 * category refills and shows the extension spinner, through onItemSelected and
 * updateExtensionSpinner. Pressing the search button reads each form field into intent extras and
 * starts the results screen. Ads are refreshed on start unless the account is premium.
 */
package com.lanvilor.search;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.lanvilor.AndroidApp;
import com.lanvilor.MyUtils;
import com.lanvilor.R;

public class PublicSearchActivity extends Activity implements OnItemSelectedListener, OnClickListener {

	Spinner mCategorySpinner;
	Spinner mExtensionSpinner;
	Button mSearchButton;

	private boolean mOrientationPortrait;

	/**
	 * String-array resources of extensions, indexed by the category spinner's position, so their
	 * order must match that spinner's entries. Index 0 is never loaded, because category 0 hides
	 * the extension spinner.
	 */
	int[] mExtensions = new int[] {
		R.array.public_search_category_any_extensions,
		R.array.public_search_category_audio_extensions,
		R.array.public_search_category_video_extensions,
		R.array.public_search_category_graphic_extensions,
		R.array.public_search_category_compressed_extensions,
		R.array.public_search_category_text_office_extensions,
		R.array.public_search_category_program_extensions,
		R.array.public_search_category_web_extensions
	};

	/**
	 * Values sent as sizeCriteria, indexed by the size-limit spinner's position, so that spinner's
	 * entries must line up with these two.
	 */
	String[] mSizeLimits = new String[] {
		"atleast",
		"atmost"
	};

	@Override
	public void onClick(View v) {
		if (v == mSearchButton) {
			Intent intent = new Intent(this, SearchResultsActivity.class);
			intent.setAction(SearchResultsActivity.ACTION_PUBLIC_SEARCH_ADVANCED);
			intent.putExtra("keyword", ((EditText) findViewById(R.id.search_keyword)).getText().toString());

			// A specific extension takes priority over its category. Position 0 of either spinner
			// means no filter; a category alone is sent as its position, e.g. "category:3". Under
			// category 0 the extension spinner is hidden and its last choice does not count.
			if (mCategorySpinner.getSelectedItemPosition() > 0 && mExtensionSpinner.getSelectedItemPosition() > 0) {
				intent.putExtra("searchExtention", (String) mExtensionSpinner.getSelectedItem());
			} else if (mCategorySpinner.getSelectedItemPosition() > 0) {
				int category = mCategorySpinner.getSelectedItemPosition();
				intent.putExtra("searchExtention", "category:" + category);
			} else {
				intent.putExtra("searchExtention", "");
			}

			Spinner sizeSpinner = (Spinner) findViewById(R.id.search_size_limits);
			// The chosen position is used directly as the array index.
			intent.putExtra("sizeCriteria", mSizeLimits[sizeSpinner.getSelectedItemPosition()]);

			EditText sizeValue = (EditText) findViewById(R.id.search_size_limit);
			// A size that is not a positive integer is sent as an empty string. Empty or
			// non-numeric text makes parseInt throw, so "0", "-5", "" and "abc" all yield "".
			try {
				String value = sizeValue.getText().toString();
				if (Integer.parseInt(value) <= 0) {
					value = "";
				} else {
					value = sizeValue.getText().toString();
				}

				intent.putExtra("sizeValue", value);
			} catch (NumberFormatException e) {
				intent.putExtra("sizeValue", "");
			}

			// Sort order is 1 when the descending button is checked and -1 in every other case.
			int sortOrder = -1;
			if (((RadioButton) findViewById(R.id.search_sort_order_desc)).isChecked()) {
				sortOrder = 1;
			}
			intent.putExtra("sortOrder", sortOrder);
			// Sort type is sent one-based, so spinner position 0 becomes 1.
			intent.putExtra("sortType", ((Spinner) findViewById(R.id.search_sort_type)).getSelectedItemPosition() + 1);

			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_public_search);

		mCategorySpinner = (Spinner) findViewById(R.id.search_category);
		mCategorySpinner.setOnItemSelectedListener(this);

		mExtensionSpinner = (Spinner) findViewById(R.id.search_extension);

		mSearchButton = (Button) findViewById(R.id.execute_public_search);
		mSearchButton.setOnClickListener(this);

		// Read in onStart, together with the large-screen check, to choose how the ad is shown.
		mOrientationPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the listener set in onCreate, so the spinner no longer calls back into this
		// activity.
		mCategorySpinner.setOnItemSelectedListener(null);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The spinner position is passed through as the category index into mExtensions.
		updateExtensionSpinner(pos);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Premium accounts skip the ad refresh. Otherwise updateAd gets true when in portrait or
		// on a large screen.
		if (!((AndroidApp) getApplication()).isAccountPremium()) {
			MyUtils.updateAd(this, mOrientationPortrait || MyUtils.isScreenSizeLarge());
		}
	}

	/**
	 * For a non-zero category, loads that category's extension array into a new adapter and shows
	 * the spinner with its label. Category 0 hides both.
	 */
	protected void updateExtensionSpinner(int categoryId) {
		if (categoryId != 0) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, mExtensions[categoryId], android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mExtensionSpinner.setAdapter(adapter);

			findViewById(R.id.search_file_extension).setVisibility(View.VISIBLE);
			mExtensionSpinner.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.search_file_extension).setVisibility(View.GONE);
			mExtensionSpinner.setVisibility(View.GONE);
		}
	}
}
