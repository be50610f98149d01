/*
 * Pages through a remote XML search service and keeps the fetched files in one growing list that a
 * UI adapter can show directly. Each page runs on its own AsyncTask. onPreExecute appends a null
 * placeholder row, and the background step builds the query URL from the stored criteria and
 * parses the reply. onPostExecute then swaps the placeholder for the new files and notifies the
 * listener. addToAccount reads the same list to add one listed file to the user's account.
 */
package com.lanvilor.search;

import android.os.AsyncTask;

import com.lanvilor.common.RemoteApiBase;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SearchRequest {

	private static String SERVICE_URL;
	/**
	 * Index of the next result to request; starts at 0 and grows by each page's size on the
	 * background thread, hence volatile.
	 */
	private volatile int mOffset;
	/**
	 * Shared with the adapter; may end in a single null entry that stands for the loading or retry
	 * row.
	 */
	private ArrayList<PublicRemoteFile> mResults = new ArrayList<PublicRemoteFile>();
	private SearchRequestListener mListener;
	private boolean mSearchReachedEnd;
	private SearchRequestTask mSearchRequestTask;
	private String mKeyword;
	private String mSearchExtension;
	private String mSizeCriteria;
	private String mSizeValue;
	private Integer mSortOrder;
	private Integer mSortType;
	/**
	 * Set after each page on the UI thread; stays true while the latest page failed, so the list
	 * shows a retry row and scrolling stops paging.
	 */
	public boolean mGetNextFailed;
	RemoteApiBase mForSharedSoap;

	public SearchRequest(String serverName, RemoteApiBase soap,String keyword,
			String searchExtension, String sizeCriteria,  String sizeValue, Integer sortOrder, Integer sortType) {

		SERVICE_URL="http://search."+serverName+"/network/searchXml.jsp";
		mForSharedSoap = soap;
		mKeyword = keyword;
		mSearchExtension = searchExtension;
		mSizeCriteria = sizeCriteria;
		mSizeValue = sizeValue;
		mSortOrder = sortOrder;
		mSortType = sortType;
	}

	
	/**
	 * Runs the account call off the UI thread and reports its outcome through the listener;
	 * filePosition indexes mResults, so it must point at a real file, not the null placeholder.
	 */
	public void addToAccount(final long directoryID, final int filePosition) {
		
		new AsyncTask<Object, Integer, String>() {

	    	private Exception mException;
	    	
	    	@Override
	    	protected String doInBackground(Object... args) {
	    		try {
	    			mForSharedSoap.addToMyAccount(directoryID,mResults.get(filePosition).getUrl());
	    		} catch (Exception e) {
					mException=e;
	    		}
	    		// The name is returned even when the call failed; onPostExecute then reports the
	    		// error instead.
	    		return mResults.get(filePosition).getName();
			}
			
	    	@Override
	    	protected void onPostExecute(String name){
	    		if (mException!=null){
	    			if(mListener!=null)
	    				mListener.onError(mException);
	    		} else {
	    			if(mListener!=null)
	    				mListener.onAddedToAccount(name);
	    		}
	    	}
		}.execute();
	}
	
	public void cancel() {
		if(mSearchRequestTask!=null)
			mSearchRequestTask.cancel(true);
	}

	/**
	 * Starts the next page unless the end was reached or a task is still pending or running; the
	 * return value says whether a task was started, so repeated scroll events cannot stack
	 * requests.
	 */
	public boolean getNextResults() {
		if(mSearchReachedEnd) return false;
		if(mSearchRequestTask!=null && !mSearchRequestTask.isCancelled() && mSearchRequestTask.getStatus()!=AsyncTask.Status.FINISHED)
			return false;
		mSearchRequestTask = new SearchRequestTask();
		mSearchRequestTask.execute();
		return true;
	}

	public ArrayList<PublicRemoteFile> getResults() {
		return mResults;
	}

	public boolean searchReachedEnd() {
		return mSearchReachedEnd;
	}

	public void setListener(SearchRequestListener listener) {
		mListener = listener;
	}
	
	private class SearchRequestTask extends AsyncTask<Object, Integer, PublicRemoteFile[]> {
		
		private volatile int mTotalFilesCount;
		private Exception mException;

		/**
	     * The system calls this to perform work in a worker thread and
	     * delivers it the parameters given to AsyncTask.execute()
	     */
		@Override
		protected PublicRemoteFile[] doInBackground(Object... args) {

			PublicRemoteFile[] results = new PublicRemoteFile[0];
			
			try{
				String requestUrl = SERVICE_URL + "?start=" + String.valueOf(mOffset) +"&sortType="+ mSortType +"&sortOrder="+ mSortOrder +"&sortmode=0&searchmode=3&searchName="+ URLEncoder.encode(mKeyword) + "&searchDescription=&searchExtention="+URLEncoder.encode(mSearchExtension);
				if (mSizeValue.length()!=0) requestUrl +="&specifySize=true";
				URL url = new URL(requestUrl+"&sizeCriteria="+ mSizeCriteria +"&sizevalue="+ mSizeValue);
	            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	            urlConnection.setConnectTimeout(60000);
	            urlConnection.setReadTimeout(60000);
	            if (urlConnection.getResponseCode() != 200)
	                throw new IOException("HTTP " + urlConnection.getResponseCode());

	            InputSource is = new InputSource(urlConnection.getInputStream());
	            System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
	            XMLReader reader = XMLReaderFactory.createXMLReader();
	            SearchParser listHandler = new SearchParser();
	            reader.setContentHandler(listHandler);
	            reader.parse(is);
	            
	            results= listHandler.getResults();
	            if(results!=null)
	            	mOffset = mOffset + results.length;
	            mTotalFilesCount = listHandler.getTotalFilesCount();

	            // Paging stops on a null or empty page or when the offset meets the total; e.g. a
	            // total of 45 served in pages of 20 ends after the offsets 20, 40 and 45.
	            if(results==null || results.length==0 || mOffset == mTotalFilesCount)
	            	mSearchReachedEnd = true;
			} catch(Exception e){
				mException = e;
				return null;
			}
			return results;
		}
		
		@Override
		protected void onCancelled() {
			// Drops the placeholder so a stopped search leaves only real files in the list.
			if(mResults.size()!=0 && mResults.get(mResults.size()-1) == null){
				mResults.remove(mResults.size()-1);
			}
		}

		/**
	     * The system calls this to perform work in the UI thread and delivers
	     * the result from doInBackground()
	     */
		@Override
		protected void onPostExecute(PublicRemoteFile[] results) {
			if (mException != null){
				mGetNextFailed = true;
				if(mListener!=null)
					mListener.onNextResultsError(mException);
			} else {
				mGetNextFailed = false;
				if(!isCancelled()){
					// The last entry is the placeholder added in onPreExecute; it is removed
					// before the new files are appended, so the list keeps at most one null at its
					// end.
					mResults.remove(mResults.size()-1);
					mResults.addAll(Arrays.asList(results));
					if(mListener!=null)
						mListener.onNextResults(results.length, mTotalFilesCount);
				}
			}
		}
		
		@Override
	    protected void onPreExecute() {
			// Adds the placeholder only if none is there, so a retry after a failed page reuses
			// the existing null row.
			if(mResults.size()==0 || (mResults.size()>0 && mResults.get(mResults.size()-1) != null)){
				mResults.add(null);
			}
	    }
	}
}
