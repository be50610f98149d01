/*
 * Callbacks a SearchRequest uses, from its tasks' UI-thread steps, to report an added file,
 * failures and each new page.
 */
package com.lanvilor.search;

interface SearchRequestListener {

	public void onAddedToAccount(String name);
	public void onError(Exception e);
	public void onNextResultsError(Exception e);
	public void onNextResults(int countFiles, int totalFilesCount);
	
}
