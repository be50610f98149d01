/*
 * Shows the results of a simple or advanced public search as an endlessly scrolling list, and lets
 * the user add a result to their account or report it. sendNewSearchRequest reads the criteria
 * from the current intent and builds a SearchRequest. It binds an adapter to that request's own
 * result list, so the adapter only needs notifyDataSetChanged after each callback. Scrolling to
 * the last row asks for the next page, and mScrollLock blocks further requests until a listener
 * callback clears it. A trailing null in the list is drawn as a loading row, or as a retry row
 * after a failed page.
 */
package com.lanvilor.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilor.AndroidApp;
import com.lanvilor.MyUtils;
import com.lanvilor.R;
import com.lanvilor.RootActivity;

import java.util.ArrayList;

public class SearchResultsActivity extends Activity implements SearchRequestListener{

	public static final String ACTION_PUBLIC_SEARCH_SIMPLE = "com.lanvilor.search.action_public_search_simple";
	public static final String ACTION_PUBLIC_SEARCH_ADVANCED = "com.lanvilor.search.action_public_search_advanced";
	
	private static final int CONTEXT_MENU_ADD_TO_MY_ACCOUNT_ID = 0;
	private static final int CONTEXT_MENU_REPORT_ABUSE_ID = 1;
	
	private static final int SEARCH_MENU_ITEM = 0;
	private static final int ADVANCED_SEARCH_MENU_ITEM = Menu.FIRST;

	private ListView mListView;
	private SearchRequest mSearchRequest;
	private SearchResultsAdapter mListAdapter;
	private AndroidApp mForSharedApp;
	/**
	 * True from the moment scrolling starts a page request until a listener callback answers, so
	 * one scroll gesture triggers one request.
	 */
	private boolean mScrollLock = false;
	/**
	 * Marks the first page of a search, whose callback reports the total count or shows an
	 * empty-result dialog.
	 */
	private boolean mFirstRequest = true;

	/**
	 * Defaults serve the simple search, which only supplies a keyword; an advanced search
	 * overwrites all six criteria from intent extras, with 1 as the fallback for both sort values.
	 */
	private void sendNewSearchRequest(){

		String keyword = "";
		String extension = "";
		String sizeCriteria = "atleast";
		String sizeValue = "";
		Integer sortOrder = 1;
		Integer sortType = 1;

		Intent intent = getIntent();
		if(intent.getAction().equals(ACTION_PUBLIC_SEARCH_ADVANCED)){
			keyword = intent.getStringExtra("keyword");
			extension = intent.getStringExtra("searchExtention");
			sizeCriteria = intent.getStringExtra("sizeCriteria");
			sizeValue = intent.getStringExtra("sizeValue");
			sortOrder = intent.getIntExtra("sortOrder", 1);
			sortType = intent.getIntExtra("sortType", 1);
        	setTitle(R.string.search_results_title2);
		} else {
			keyword = intent.getStringExtra(SearchManager.QUERY);
			setTitle(getResources().getString(R.string.search_results_title, keyword));
		}

		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, GlobalSearchSuggestionProvider.AUTHORITY, GlobalSearchSuggestionProvider.MODE);
		suggestions.saveRecentQuery(keyword, null);

		// The adapter below wraps the very list returned by getResults, so rows added by the
		// request show up once notifyDataSetChanged is called.
		mSearchRequest = new SearchRequest(mForSharedApp.SERVER_NAME, mForSharedApp.getForSharedSoap(), keyword, extension, sizeCriteria, sizeValue, sortOrder, sortType);
		mSearchRequest.setListener(this);
		mListAdapter = new SearchResultsAdapter(this, R.layout.list_item_file, mSearchRequest.getResults());
		mListView.setAdapter(mListAdapter);
		
		setProgressBarIndeterminateVisibility(true);
		// Reset so the first callback of this new search shows the count or the empty dialog
		// again.
		mFirstRequest = true;
		mSearchRequest.getNextResults();		
	}

	/**
	 * Inserts a hidden logo at position 1 of the list's parent; the list view shows it whenever
	 * the adapter has no rows.
	 */
	private void setEmptyView(){
		ImageView imageView = new ImageView (this);
		imageView.setImageResource(R.drawable.logo_black);
		LayoutParams layoutParams =
			new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
		imageView.setLayoutParams(layoutParams);
		imageView.setVisibility(View.GONE);
		((ViewGroup) mListView.getParent()).addView(imageView, 1);
		mListView.setEmptyView(imageView);	
	}

	private void updateAd(){
		// Ads are refreshed only for non-premium accounts; portrait or a large screen counts as
		// large, so only a small screen held in landscape passes false.
		if(!mForSharedApp.isAccountPremium()){
			boolean isPortraitOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			boolean isLargeScreen = isPortraitOrientation || MyUtils.isScreenSizeLarge();
			MyUtils.updateAd(this, isLargeScreen);
		}
	}
	
	@Override
	public void onAddedToAccount(String name) {
		setProgressBarIndeterminateVisibility(false);
		Toast.makeText(this, getResources().
				getString(R.string.file_added_to_account,
						name), Toast.LENGTH_LONG).show();
		sendBroadcast(new Intent(RootActivity.BROADCAST_DELAYED_REFRESH));
		// Releases the scroll lock, as each of the four listener callbacks does.
		mScrollLock = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		updateAd();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch(item.getItemId()){
		case CONTEXT_MENU_ADD_TO_MY_ACCOUNT_ID:
			setProgressBarIndeterminateVisibility(true);
			// The current folder becomes the target directory; the spinner is hidden again in
			// onAddedToAccount or onError.
			mSearchRequest.addToAccount(mForSharedApp.getCurrentFolder(), info.position);
			return true;
		case CONTEXT_MENU_REPORT_ABUSE_ID:
			Intent intent = new Intent(this, ReportAbuseActivity.class);
			intent.putExtra("ABUSE_URL", mSearchRequest.getResults().get(info.position).getUrl());
			intent.putExtra("ABUSE_FILENAME", mSearchRequest.getResults().get(info.position).getName());
			startActivity(intent);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView for the title-bar progress spinner to be available.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_search_results);

		mListView = (ListView) findViewById(R.id.search_results_listview);
		registerForContextMenu(mListView);
		mForSharedApp = (AndroidApp) getApplication();

	    // Both the platform search action and the advanced action start a request at once.
	    if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
	    	sendNewSearchRequest();
	    } else if (getIntent().getAction().equals(ACTION_PUBLIC_SEARCH_ADVANCED)) {
	    	sendNewSearchRequest();
	    }

	    setEmptyView();
		mSearchRequest.setListener(this);

		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int offset, int visibleItemCount,
					int totalItemCount) {

				// Skips while a request is pending, after a failed page (the retry row takes
				// over), on an empty list, or once all results are in.
				if (mScrollLock || mSearchRequest.mGetNextFailed || totalItemCount <= 0 ||  mSearchRequest.searchReachedEnd())
					return;

				// load the next page once the last item becomes visible
				if (offset + visibleItemCount == totalItemCount) {
					// E.g. a first visible row of 15 plus 5 visible rows equals a total of 20, so
					// paging starts.
					setProgressBarIndeterminateVisibility(true);
					mSearchRequest.getNextResults(); 
					// execute runs onPreExecute synchronously, so the placeholder row already
					// exists and this refresh shows it.
					mListAdapter.notifyDataSetChanged();
					mScrollLock = true;
				}

			}
		});

		updateAd();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// The placeholder row is null and gets no menu, so the menu actions always refer to a real
		// file.
		if(mSearchRequest.getResults().get(info.position) != null){
			menu.setHeaderTitle(mSearchRequest.getResults().get(info.position).getName());
			menu.add(0, CONTEXT_MENU_ADD_TO_MY_ACCOUNT_ID, 1, R.string.search_results_context_menu_add_to_account);
			menu.add(0, CONTEXT_MENU_REPORT_ABUSE_ID, 1, R.string.search_results_context_menu_report_abuse);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SEARCH_MENU_ITEM, 0, R.string.search_results_options_menu_search).setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, ADVANCED_SEARCH_MENU_ITEM, 0, R.string.search_results_options_menu_advanced_search).setIcon(android.R.drawable.ic_menu_search);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops a pending page and detaches the listener so no callback reaches the destroyed
		// activity.
		mSearchRequest.cancel();
		mSearchRequest.setListener(null);
		mListView.setOnScrollListener(null);
	}

	@Override
	public void onError(Exception e) {
		setProgressBarIndeterminateVisibility(false);
		mListAdapter.notifyDataSetChanged();
		// The exception's localized message is passed through the app's translation before it is
		// shown.
		Toast.makeText(this, mForSharedApp.translateMessage(e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
		mScrollLock = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent first, because sendNewSearchRequest reads its criteria from
		// getIntent.
		setIntent(intent);
		// The earlier search stops and no longer calls back into this screen.
		mSearchRequest.cancel();
		mSearchRequest.setListener(null);
		sendNewSearchRequest();
	}

	@Override
	public void onNextResults(int countFiles, int totalFilesCount) {
		setProgressBarIndeterminateVisibility(false);
		mListAdapter.notifyDataSetChanged();

		// Only the first page reports the total: zero opens a dialog whose button reopens the
		// search box, and any other count shows a short toast.
		if(mFirstRequest){
			if(totalFilesCount==0){
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);    
		        builder.setMessage(R.string.search_results_empty)        
		        .setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {           
		        	public void onClick(DialogInterface dialog, int id) {    
		        		SearchResultsActivity.this.onSearchRequested();              
		        	}        
		        });
		        AlertDialog dialog = builder.create();  
		        dialog.show();
			}else{
		        Toast.makeText(this, getResources().getString(R.string.search_results_count, totalFilesCount), Toast.LENGTH_SHORT).show();
			}
			mFirstRequest = false;
		}
        mScrollLock = false;
	}

	@Override
	public void onNextResultsError(Exception e) {
		setProgressBarIndeterminateVisibility(false);
		mListAdapter.notifyDataSetChanged();
		mScrollLock = false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case ADVANCED_SEARCH_MENU_ITEM:
			finish();
			startActivity(new Intent(this, PublicSearchActivity.class));
			return true;
		case SEARCH_MENU_ITEM:
			onSearchRequested();
			return true;
		}
		return false;
	}

	/**
	 * Renders file rows and the trailing null row from the shared result list, using two view
	 * types so the list recycles each layout only for rows of the same type.
	 */
	private class SearchResultsAdapter extends ArrayAdapter<PublicRemoteFile> {

		private LayoutInflater mInflater;
		private ArrayList<PublicRemoteFile> items;

		public SearchResultsAdapter(Context context, int textViewResourceId, ArrayList<PublicRemoteFile> results) {
			super(context, textViewResourceId, results);
			items=results;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
	    @Override
	    public int getItemViewType(int position) {
	          // Type 1 is the trailing null row; type 0 is every file row.
	          return position == items.size()-1 && items.get(position) == null ? 1 : 0;
	    }
	    
		public View getView(int position, View convertView, ViewGroup parent) {

			final View itemLayout;
			PublicRemoteFile item = items.get(position);

			if(item!=null){

				if (convertView == null) {
					itemLayout = mInflater.inflate(R.layout.list_item_file, parent, false);
				} else {
					itemLayout = convertView;
				}
				
				// The extension is the text after the last dot, e.g. "song.MP3" gives "mp3" after
				// lowercasing; a name without a dot looks up the empty string, and any miss falls
				// back to the unknown-file icon.
				String filename=item.getName();
				String fileextension = "";
				if ( filename.lastIndexOf(".") != -1)
					fileextension = filename.substring(filename.lastIndexOf(".") + 1, filename.length());

				ImageView typeIconImageView = (ImageView) itemLayout.findViewById(R.id.icon);
				((TextView) itemLayout.findViewById(R.id.firstLine)).setText(item.getName());
				((TextView) itemLayout.findViewById(R.id.secondLine)).setText(getString(R.string.file_size,item.getSize()));			
				Integer iconResId = MyUtils.fileExtToResId().get(fileextension.toLowerCase());
				typeIconImageView.setImageResource(iconResId != null ? iconResId : R.drawable.browser_unk);

			} else {

				if (convertView == null) {
					itemLayout = mInflater.inflate(R.layout.list_item_next, parent, false);
				} else {
					itemLayout = convertView;
				}

				final ProgressBar progressBar = (ProgressBar) itemLayout.findViewById(R.id.ProgressBar01);
				final TextView textViewLoading = (TextView) itemLayout.findViewById(R.id.TextView01);
				final Button buttonRetry = (Button) itemLayout.findViewById(R.id.Button01);
				final ImageView alertImage = (ImageView) itemLayout.findViewById(R.id.Image01);

				// Retry switches the row back to its loading look before asking for the page
				// again; onPreExecute finds the null already at the end and adds no second one.
				buttonRetry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						alertImage.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
						buttonRetry.setVisibility(View.INVISIBLE);
						textViewLoading.setText(R.string.file_list_loading_progress);
						setProgressBarIndeterminateVisibility(true);
						mSearchRequest.getNextResults();
					}
				});

				// The row's look follows mGetNextFailed, which the request sets after each page,
				// so the notifyDataSetChanged that follows a failure turns this row into the retry
				// row.
				if(mSearchRequest.mGetNextFailed){
					alertImage.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					buttonRetry.setVisibility(View.VISIBLE);
					textViewLoading.setText(R.string.network_error);				
				} else {
					alertImage.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					buttonRetry.setVisibility(View.INVISIBLE);
					textViewLoading.setText(R.string.file_list_loading_progress);
				}
				textViewLoading.setTextSize(15);
			}
			return itemLayout;
		}

	    @Override
	    public int getViewTypeCount() {
	    	return 2;
	    }

	}

}
