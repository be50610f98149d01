/*
 * Represents one remote file or folder as a node in a tree, with server metadata filled in by
 * setProperty, a parent link and a sorted list of children. Folder operations (refresh, create,
 * delete, rename, item info, authorization check) each run an AsyncTask that calls RemoteApiBase
 * in the background. Each task then updates mFolderContents on the UI thread and reports to the
 * single FoldersListener. Refresh loads children in pages of twenty and merges them into the
 * existing list, and a null entry at the end of that list marks a "load next" placeholder. Create,
 * delete, rename and info tasks cancel a running refresh before they start. Nodes are equal by id,
 * sort folders first and then by name, and externalize their id, info, parent, children and
 * end-of-folder flag.
 */
package com.lanvilor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lanvilor.AndroidApp;
import com.lanvilor.R;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapPrimitive;

public class RemoteFile implements Comparable<RemoteFile>, Externalizable {
	private static final long serialVersionUID = 8515540626001713709L;

	/**
	 * Metadata for one item, set field by field from server property names in setProperty. A
	 * refresh merge swaps the whole object into kept nodes with file.mInfo = newItem.mInfo.
	 */
	public class ForSharedFileInfo implements Serializable {
		private static final long serialVersionUID = 8515540626001713710L;

		public String name;
		public boolean directory;
		public long size;
		public Calendar date;
		public int downloadCount;
		public String md5;
		public boolean removed;
		public boolean shared;
		public long parentId;
		public String downloadLink;
	};
	
	public boolean mSynchronized = true;
	public boolean mFolderSynchronizationChecked;
	public boolean mDownloaded;
	public Drawable mIcon;
	/**
	 * Set true when a refresh fails, and cleared when any refresh starts and when one succeeds.
	 */
	public boolean mGetNextFailed;
	/**
	 * Identity of the node: equals, the refresh merge, findSubFolder and the parentId matching in
	 * populateWithFoldersTree all compare this value.
	 */
	long mId; 
	public ForSharedFileInfo mInfo = new ForSharedFileInfo();
	private RemoteFile mParent;
	/**
	 * Children kept sorted by compareTo, possibly ending in one null placeholder that stands for
	 * more items still to load. Task callbacks change it on the UI thread.
	 */
	private ArrayList<RemoteFile> mFolderContents;
	/**
	 * One listener receives the results of every task. When it is null, the tasks still update the
	 * list but report nothing.
	 */
	private FoldersListener mListener;
	/**
	 * Volatile because RefreshFolderTask.doInBackground writes it on a worker thread while
	 * reachedEndOfFolder may read it from another thread.
	 */
	private volatile boolean mReachedEndOfFolder;
    /**
     * Each task field holds only the most recently started task of its kind. Starting another
     * replaces the reference, so cancelAll can no longer reach the earlier one.
     */
    private AsyncTask<Object, Object, Object> mCheckAuthorizationTask;
	private AsyncTask<Object, Integer, RemoteFile> mCreateFolderTask;
	private AsyncTask<Object, Integer, Object> mDeleteFileTask;
	private AsyncTask<Object, Integer, RemoteFile> mFileInfoTask;
	private RefreshFolderTask mRefreshFolderTask;
	private AsyncTask<Object, Object, Object> mRenameFileTask;	
	
	/**
	 * Externalizable needs this public no-argument constructor; readExternal then replaces the
	 * empty list it creates.
	 */
	public RemoteFile() {
		mFolderContents = new ArrayList<RemoteFile>();
	}
	
	/**
	 * Matches "true" in any letter case, so "TRUE" gives true. Null and any other text, such as
	 * "1", give false.
	 */
	private boolean convertBoolean(Object object) {
		if (object == null)
			return false;
		if (object.toString().toLowerCase().equals("true")) { 
			return true;
		}
		else {
			return false;
		}
	}
		
	/**
	 * Reads fixed character positions: year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15,
	 * second 17-18. The separator characters between them are skipped whatever they are. Text
	 * shorter than 19 characters throws StringIndexOutOfBoundsException, which setProperty does
	 * not catch.
	 */
	private Calendar convertDateFromString(Object object) {
		if (object == null)
			return null;
		String date = object.toString();
		int year = Integer.parseInt(date.substring(0, 4));
		// Calendar months are zero-based, so the parsed month is reduced by one.
		int month = Integer.parseInt(date.substring(5, 7)) - 1;
		int day = Integer.parseInt(date.substring(8, 10));
		int hour = Integer.parseInt(date.substring(11, 13));
		int minute = Integer.parseInt(date.substring(14, 16));
		int second = Integer.parseInt(date.substring(17, 19));
		// getInstance starts from the current time in the default time zone. set does not clear
		// milliseconds, so the millisecond field keeps the current time's value.
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, minute, second);
		return calendar;
	}
	
	/**
	 * Anything that is not a String becomes "", and so does the literal text "String{}".
	 * setProperty has already turned SoapPrimitive values into strings before calling this.
	 */
	private String convertString(Object object) {
		if (!(object instanceof String)) {
			return "";
		}
		if (((String)object).equals("String{}"))
			return "";
		else
			return (String) object;
	}
	
	/**
	 * cancel(true) may interrupt the worker thread. A cancelled AsyncTask gets onCancelled instead
	 * of onPostExecute, so the listener hears nothing from the tasks cancelled here.
	 */
	public void cancelAll() {
		cancelRefresh();
		if (mRefreshFolderTask != null) {
			mRefreshFolderTask.cancel(true);
		}
		if (mCreateFolderTask != null) {
			mCreateFolderTask.cancel(true);
		}
		if (mDeleteFileTask != null) {
			mDeleteFileTask.cancel(true);
		}
		if (mRenameFileTask != null) {
			mRenameFileTask.cancel(true);
		}
		if (mFileInfoTask != null) {
			mFileInfoTask.cancel(true);
		}
		if (mCheckAuthorizationTask != null) {
			mCheckAuthorizationTask.cancel(true);
		}
	}
	
	public void cancelRefresh() {
		if (mRefreshFolderTask != null)
			mRefreshFolderTask.cancel(true);		
	}
	
    public void checkAuthorization(final Context context, final RemoteApiBase forSharedSoap) {
        // On success the premium flag goes to the default shared preferences under
        // AndroidApp.ACCOUNT_PREMIUM_KEY. On failure the stored flag is left as it was.
        mCheckAuthorizationTask = new AsyncTask<Object, Object, Object>() {

            private Exception mException;

            private boolean mAccountPremium;

            @Override
            protected Object doInBackground(Object... params) {
                
                try {
                	forSharedSoap.login();
                	// Runs after login, the same order RefreshFolderTask uses when it is asked to
                	// log in.
                	mAccountPremium = forSharedSoap.checkAccountPremium();
                } catch (Exception e) {
                    mException = e;
                }
                
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // The exception is delivered to the listener instead of being thrown, and the
                // stored premium flag stays unchanged.
                if (mException != null) {
                    if (mListener != null) {
                        mListener.onError(mException);
                    }
                    return;
                }
                
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = preferences.edit();
				edit.putBoolean(AndroidApp.ACCOUNT_PREMIUM_KEY, mAccountPremium);
				// commit writes synchronously on the UI thread, and its boolean result is ignored.
				edit.commit();
            }            
        };        
        mCheckAuthorizationTask.execute();
    }	
	
	/**
	 * Places folders before files and compares items of the same kind by <code>info.name</code>.
	 */
	@Override
	public int compareTo(RemoteFile second) {	
		if (mInfo.directory == second.mInfo.directory) {
			// String.compareTo is case-sensitive, so "B" sorts before "a". When the kinds differ,
			// a folder named "b" still comes before a file named "a".
			return mInfo.name.compareTo(second.mInfo.name);
		}
	    if (mInfo.directory) {
	    	return -1;
	    }
	    else
	    	return 1;
	}
	
	/**
	 * Create a child folder. Children folders will be passed to FoldersListener.onFolderCreated.
	 * @param name Folder name.
	 */
	public void createFolder(final Context context, final RemoteApiBase forSharedSoap, final String name) {
        // The worker asks the server for the new id, turns the codes -1 and -2 into exceptions,
        // then fetches the folder's full info and links it to this node as its parent.
        mCreateFolderTask = new AsyncTask<Object, Integer, RemoteFile>() {

            private Exception mException;

            /**
             * Calls API to create folder and get its id in the server.
             */
            @Override
            protected RemoteFile doInBackground(Object... params) {

                try {
                    long id = forSharedSoap.createFolder(RemoteFile.this.getId(), name);
                    // The messages come from the resources named folder_exists_error and
                    // folder_no_parent_error, and onPostExecute passes them to onError.
                    if (id == -1) {
                    	throw new Exception(context.getResources().getString(R.string.folder_exists_error));
                    }
                    if (id == -2) {
                    	throw new Exception(context.getResources().getString(R.string.folder_no_parent_error));
                    }
                    RemoteFile folder = forSharedSoap.getItemInfo(id, true);
                    folder.setParent(RemoteFile.this);
                    return folder;
                } catch (Exception e) {
                    mException = e;
                }
                
                return null;
            }

            @Override
            protected void onPostExecute(RemoteFile newFolder) {
                if (mException != null) {
                    if (mListener != null) {
                        mListener.onError(mException);
                    }
                    return;
                }

                // sortContents is used rather than Collections.sort so that a trailing null
                // placeholder stays last.
                mFolderContents.add(newFolder);
                sortContents();
                
                if (mListener != null) {
                    mListener.onFolderCreated(newFolder);
                }
            }

            /**
             * Cancel refresh task if in was started.
             */
            @Override
            protected void onPreExecute() {
                // A refresh started earlier would otherwise finish later and retainAll its older
                // snapshot, which would drop the folder just added.
                if (mRefreshFolderTask != null) {
                    mRefreshFolderTask.cancel(true);
                }
            }
        };
        mCreateFolderTask.execute();
	}
	
	/**
	 * Deletes a number of files and notifies the listener of their removal when it is done.
	 * @param forSharedSoap low-level API requests provider.
	 * @param deletedChildren Files to delete.
	 */
	public void deleteFiles(final RemoteApiBase forSharedSoap, final ArrayList<RemoteFile> deletedChildren) {

        // Deletes run one after another and stop at the first exception. Items deleted before that
        // point are gone on the server, but the local list is only trimmed when every delete
        // succeeds.
        mDeleteFileTask = new AsyncTask<Object, Integer, Object>() {

            private Exception mException;

            @Override
            protected Object doInBackground(Object... arg0) {

                try {
                    for (RemoteFile file : deletedChildren) {
                        forSharedSoap.deleteItem(file);
                    }
                } catch (Exception e) {
                    mException = e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (mException != null) {
                    if (mListener != null) {
                        mListener.onError(mException);
                    }
                } else {
                	// removeAll matches by equals, that is by id, so any list entry with the same
                	// id as a deleted file is removed.
                	mFolderContents.removeAll(deletedChildren);
                    if (mListener != null) {
                        mListener.onFilesDeleted(deletedChildren);
                    }
                }
            }

            /**
             * Cancel refresh task if in was started.
             */
            @Override
            protected void onPreExecute() {
                if (mRefreshFolderTask != null) {
                    mRefreshFolderTask.cancel(true);
                }
            }
        };
	    mDeleteFileTask.execute();
	}
	
	@Override
	public boolean equals(Object another) {
		RemoteFile second = (RemoteFile)another;
		// Only the id is compared. contains, remove, indexOf and retainAll in the refresh merge
		// and in deleteFiles depend on this.
		if (mId == second.mId)
			return true;
		else
			return false;
	}			
	
    /**
     * Finds a folder with a required id among this folder and its subfolders, searching
     * recursively.
     * @param folderId Required folder id.
     * @return Found folder or <code>null</code> if not found.
     */
    public RemoteFile findSubFolder(long folderId) {
        
        // Depth-first search: each child folder is checked and then searched recursively before
        // the next child, and file children are skipped.
        if (getId() == folderId) {
            return this;
        }
        for (RemoteFile subfolder : mFolderContents) {
            if (subfolder.mInfo.directory) {
                if (subfolder.getId() == folderId) {
                    return subfolder;
                }
                RemoteFile found = subfolder.findSubFolder(folderId);
                if (found != null) {
                    return found;
                }
            }
        }
        
        return null;
    }		
	
	/**
	 * Returns the live list, not a copy, so changes by the caller change this folder. It may end
	 * with the null placeholder.
	 */
	public ArrayList<RemoteFile> getContents() {
		return mFolderContents;
	}
	
	/**
	 * Get item info from the server. When it is done the result
	 * will be passed to FoldersListener.onReceivedFileInfo.
	 * @param file File or folder.
	 */
	public void getFileInfo(final RemoteApiBase forSharedSoap, final RemoteFile file) {
        mFileInfoTask = new AsyncTask<Object, Integer, RemoteFile>() {

            private Exception mException;

            @Override
            protected RemoteFile doInBackground(Object... arg0) {

                try {                    
                    // The listener gets a new RemoteFile built from the server. Neither the passed
                    // file nor this folder's list is updated.
                    return forSharedSoap.getItemInfo(file.getId(), file.isDirectory());
                } catch (Exception e) {
                    mException = e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(RemoteFile result) {
                if (mException != null) {
                    if (mListener != null) {
                        mListener.onError(mException);
                    }
                } else if (mListener != null) {
                    mListener.onReceivedFileInfo(result);
                }
            }

            /**
             * Cancel refresh task if in was started.
             */
            @Override
            protected void onPreExecute() {
                if (mRefreshFolderTask != null) {
                    mRefreshFolderTask.cancel(true);
                }
            }
        };
        mFileInfoTask.execute();		
	}
	
	public long getId() {
		return mId;
	}	
	
	public ForSharedFileInfo getInfo() {
		return mInfo;
	}	
	
	public String getName() {
		return mInfo.name;
	}
			
	/**
	 * Returns the child folder at index and relinks its parent to this node. A file child throws
	 * IllegalArgumentException, and an index out of range throws from ArrayList.get.
	 */
	public RemoteFile getNext(int index) {
		RemoteFile result = mFolderContents.get(index);
		if (!result.mInfo.directory) {
			throw new IllegalArgumentException(); 
		}
		result.setParent(this);
		return result;
	}	
	
	public RemoteFile getParent() {
		return mParent;
	}	

	/**
	 * Prepends each ancestor's name and a "/" while walking up parent links. For a root named "r",
	 * child "a" and grandchild "b", the grandchild's path is "r/a/b".
	 */
	public String getPath() {
		StringBuilder result = new StringBuilder(mInfo.name);
		RemoteFile current = mParent;
		while (current != null) {
			result.insert(0, "/");
			result.insert(0, current.mInfo.name);
			current = current.mParent;
		}
		return result.toString();
	}	
		
	/**
	 * Maps indices 0 to 10 to the eleven property names in alphabetical order, the same names
	 * setProperty accepts. Any other index leaves info unchanged. The date is typed as an object
	 * because setProperty parses its text itself.
	 */
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info) {
		switch (index) {
		case 0:
			info.type = PropertyInfo.OBJECT_CLASS;
			info.name = "date";
			break;
		case 1:
			info.type = PropertyInfo.BOOLEAN_CLASS;			
			info.name = "directory";
			break;
		case 2:
			info.type = PropertyInfo.INTEGER_CLASS;			
			info.name = "downloadCount";
			break;
		case 3:
			info.type = PropertyInfo.STRING_CLASS;			
			info.name = "downloadLink";
			break;
		case 4:
			info.type = PropertyInfo.LONG_CLASS;			
			info.name = "id";
			break;
		case 5:
			info.type = PropertyInfo.STRING_CLASS;			
			info.name = "md5";
			break;
		case 6:
			info.type = PropertyInfo.STRING_CLASS;			
			info.name = "name";
			break;
		case 7:
			info.type = PropertyInfo.LONG_CLASS;			
			info.name = "parentId";
			break;
		case 8:
			info.type = PropertyInfo.BOOLEAN_CLASS;			
			info.name = "removed";
			break;
		case 9:
			info.type = PropertyInfo.BOOLEAN_CLASS;			
			info.name = "shared";
			break;			
		case 10:
			info.type = PropertyInfo.LONG_CLASS;			
			info.name = "size";
			break;	
		}
	}
	
	public long getSize() {
		return mInfo.size;
	}	
	
    public boolean isDirectory() {
        return mInfo.directory;
    }
    
	/**
	 * Populate this folder and its subfolders with the tree of existing folders.
	 * @param allFolders Existing folders tree.
	 */
	public void populateWithFoldersTree(RemoteFile[] allFolders) {
		// Scans the whole array at every level. An item whose parentId equals this id is linked
		// here and then filled with its own children. For a root with id 1, an item with id 5 and
		// parent 1 joins the root, and an item with parent 5 then joins that item. Items are
		// appended without checking what is already in the list.
		for (RemoteFile item : allFolders) {
			if (item.mInfo.parentId == mId) {				
				item.mParent = this;
				mFolderContents.add(item);
				item.populateWithFoldersTree(allFolders);
			}
		}
		// Sorts each folder's children after that folder's level has been filled.
		Collections.sort(mFolderContents);
	}	
        
    public boolean reachedEndOfFolder() {
        return mReachedEndOfFolder;
    }

    @SuppressWarnings("unchecked")
    @Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    	// Fields must be read in exactly the order writeExternal writes them. The listener, icon,
    	// tasks and flags are not stored, so a read node keeps their field defaults, with
    	// mSynchronized true. Parent and children are object references, so the stream restores
    	// the connected tree with its shared references.
    	mId = input.readLong();
    	mInfo = (ForSharedFileInfo) input.readObject();    			    	
    	mParent = (RemoteFile) input.readObject();
    	mFolderContents = (ArrayList<RemoteFile>) input.readObject();
    	mReachedEndOfFolder = input.readBoolean();
	}
	
	/**
	 * Refresh this folder's content. When it is done the number of items will be passed
	 * to FoldersListener.onFolderLoaded.
	 * @return <code>false</code> if a refresh is already running.
	 */
	public boolean refresh(Context context, RemoteApiBase forSharedSoap, boolean delayed, boolean withLogin) {
		// A new task starts only when none exists or the last one was cancelled or finished, and
		// the method then returns true. The delayed argument becomes the task's requestNextPart
		// flag.
		if (mRefreshFolderTask == null || mRefreshFolderTask.isCancelled() || mRefreshFolderTask.getStatus() == AsyncTask.Status.FINISHED) {
			mRefreshFolderTask = new RefreshFolderTask(context, forSharedSoap, delayed, withLogin);
			mRefreshFolderTask.execute();	
			return true;
		}
		else
			return false;
	}
	
	public void renameFile(final RemoteApiBase forSharedSoap, final RemoteFile file, final String newName) {
	    
        mRenameFileTask = new AsyncTask<Object, Object, Object>() {

            private Exception mException;

            @Override
            protected Object doInBackground(Object... arg0) {

                try {
                    forSharedSoap.renameItem(file, newName);
                } catch (Exception e) {
                    mException = e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (mException != null) {
                    if (mListener != null) {
                        mListener.onError(mException);
                    }
                } else {
                	// The passed file is renamed locally only after the server call succeeds. This
                	// folder is re-sorted, keeping any placeholder last.
                	String oldName = file.mInfo.name;
                    file.mInfo.name = newName;                    
                    
                	sortContents();
                	if (mListener != null) {
                		mListener.onFileRenamed(file, oldName, newName);
                	}
                }                
            }

            /**
             * Cancel refresh task if in was started.
             */
            @Override
            protected void onPreExecute() {
                if (mRefreshFolderTask != null) {
                    mRefreshFolderTask.cancel(true);
                }
            }
        };
        mRenameFileTask.execute();
	}
	
	public void setId(long id) {
		mId = id;
	}
	
	public void setInfo(ForSharedFileInfo info) {
		mInfo = info;
	}	
	
	public void setListener(FoldersListener listener) {
		mListener = listener;		
	}	
	
	public void setParent(RemoteFile parent) {
		mParent = parent;
	}

	/**
	 * Null values and unknown names are ignored. SoapPrimitive values are first turned into text,
	 * and each known name then converts the text to its field's type.
	 */
	public void setProperty(String name, Object value) {
		if (value == null)
			return;
		if (value instanceof SoapPrimitive) {
			value = ((SoapPrimitive) value).toString();
		}
		try {
			if (name.equals("date")) {
				mInfo.date = convertDateFromString(value);
			}
			if (name.equals("directory")) {
				mInfo.directory = convertBoolean(value);
			}
			if (name.equals("downloadCount")) {
				if (value instanceof Integer) { 
					mInfo.downloadCount = (Integer) value;
				}
				else {
					mInfo.downloadCount = Integer.parseInt(value.toString());
				}
			}
			if (name.equals("downloadLink")) {
				mInfo.downloadLink = value.toString();
			}
			if (name.equals("id")) {
				if (value instanceof Long) {
					mId = (Long) value;
				} else {
					mId = Long.parseLong(value.toString());
				}
			}
			if (name.equals("md5")) {
				mInfo.md5 = convertString(value);
			}
			if (name.equals("name")) {
				mInfo.name = convertString(value);
			}
			if (name.equals("parentId")) {
				if (value instanceof Long) {
					mInfo.parentId = (Long) value;
				} else {
					mInfo.parentId = Long.parseLong(value.toString());
				}
			}
			if (name.equals("removed")) {
				mInfo.removed = convertBoolean(value);
			}
			if (name.equals("shared")) {
				mInfo.shared = convertBoolean(value);
			}			
			if (name.equals("size")) {
				if (value instanceof Long)
					mInfo.size = (Long) value;
				else
					mInfo.size = Long.parseLong(value.toString());
			}
		}
		catch (NumberFormatException exception) {
			// Malformed numeric values are ignored.
		}
	}

	/**
	 * Sorts the contents. A "load next" placeholder left by a failed page stays last.
	 */
	private void sortContents() {
		// remove(null) removes the first null and reports whether one was found. This is needed
		// because sorting a list that holds null would call compareTo on null and throw
		// NullPointerException.
		boolean placeholder = mFolderContents.remove(null);
		Collections.sort(mFolderContents);
		if (placeholder) {
			mFolderContents.add(null);
		}
	}

	@Override
	public String toString() {
		return mInfo.name;
	}
	
	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// The write order must match readExternal: id, info, parent, children, end flag.
		output.writeLong(mId);
    	output.writeObject(mInfo);    			    	
    	output.writeObject(mParent);
    	output.writeObject(mFolderContents);
    	output.writeBoolean(mReachedEndOfFolder);
	}

	/**
	 * Retrieves a number of folder subitems in a separate thread.  
	 */	
	private class RefreshFolderTask extends AsyncTask<Object, Integer, ArrayList<RemoteFile>>
	{
	    /**
	     * Step length for retrieving the folder content.
	     */
	    static final int REFRESH_STEP = 20;
	    
        private RemoteApiBase mForSharedSoap;

        private Context mContext;

        private Exception mException;

        /**
         * Number of file objects to retrieve from the remote server.
         */
        private int mRange;
        
        /**
         * Indicates if the next part of the folder is requested in addition to the loaded items. 
         */
        private boolean mRequestNextPart;
        
        private boolean mWithLogin;

        private boolean mAccountPremium;
        
        /**
         * requestNextPart may also be turned on later in onPreExecute when the list already ends
         * in a placeholder.
         */
        public RefreshFolderTask(Context context, RemoteApiBase forSharedSoap, boolean requestNextPart, boolean withLogin) {
        	mContext = context; 
        	mForSharedSoap = forSharedSoap;
        	mRequestNextPart = requestNextPart;
        	mWithLogin = withLogin;
		}
		
		/**
		 * Optionally logs in and reads the premium flag, then fetches pages of REFRESH_STEP items
		 * from offset 0 until mRange is covered. Any failure stores the exception and returns
		 * null.
		 */
		@Override
		protected ArrayList<RemoteFile> doInBackground(Object... arg0) {			
			RemoteFile[] result = null;
			ArrayList<RemoteFile> newFolderContents = new ArrayList<RemoteFile>();
			try {
					
				if (mWithLogin) {
					mForSharedSoap.login();
					mAccountPremium = mForSharedSoap.checkAccountPremium();
				}
				// Worked example: 35 loaded items and no next-part request give mRange 35, so
				// pages start at 0 and 20, covering up to 40 items. Twenty items plus a
				// placeholder give size 21, and 21 + 20 = 41, so pages start at 0, 20 and 40.
				for (int i = 0; i < mRange; i += REFRESH_STEP) {
					// A cancelled task stops before the next page. Its result is never merged,
					// because onPostExecute does not run after cancellation.
					if (isCancelled()) {
						break;
					}
					// A null page is taken as an unreachable host and reported with the
					// error_host_unresolved message.
					result = mForSharedSoap.getItemsPartial(getId(), i, REFRESH_STEP);
					if (result == null) {
						throw new Exception(mContext.getString(R.string.error_host_unresolved));
					}
					// Each page overwrites the flag, so only the last page counts. A last page of
					// 13 items sets it true, while a full page of 20 leaves it false.
					mReachedEndOfFolder = result.length < REFRESH_STEP; 
					if (result != null && result.length > 0) {                  	
						Collections.addAll(newFolderContents, result);
					}
				}

			}	
			catch (Exception exception) {
				mException = exception;
				return null;
			}
			return newFolderContents;
		}

		/**
		 * Removes dummy entry we create in onPreExecute() for showing load progress
		 */
		@Override
		protected void onCancelled() {
			// Removes the null placeholder that onPreExecute left at the end of the list, if it is
			// still there: an empty folder gets none, and a task started meanwhile shares it.
			if (mRequestNextPart) {
				mFolderContents.remove(null);
			}
		}		
		
		/**
		 * On failure the flag mGetNextFailed is set. A plain refresh reports onError, while a
		 * next-part load reports onFolderLoaded with the current size. A next-part failure leaves
		 * the placeholder in place, so the next refresh finds it in onPreExecute and asks for the
		 * next part again.
		 */
		@Override
		protected void onPostExecute(ArrayList<RemoteFile> newFolderContents) {

            if (mException != null) {
            	mGetNextFailed = true;
            	if (mListener != null) {
            		if (!mRequestNextPart)
            			mListener.onError(mException);
            		else
            			mListener.onFolderLoaded(mFolderContents.size());            		
            	}
            }
            else if (!isCancelled()) {            	
            	// The premium flag is stored only when this task logged in and nothing failed.
            	if (mWithLogin) {
            		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            		SharedPreferences.Editor edit = preferences.edit();
            		edit.putBoolean(AndroidApp.ACCOUNT_PREMIUM_KEY, mAccountPremium);
            		edit.commit();
            	}
            	mGetNextFailed = false;

            	if (mRequestNextPart) {
            		// Drop the placeholder, if any, before merging.
            		mFolderContents.remove(null);
				}
            	
				// Drops local items whose ids are missing from the server snapshot. The snapshot
				// never holds null, so a placeholder is dropped here too. Example: local A, B, C
				// and server B, C, D keep B and C.
				mFolderContents.retainAll(newFolderContents);
				
            	for (RemoteFile file : mFolderContents) {
            		// indexOf matches by id and always finds a match, because retainAll kept only
            		// ids that are in the snapshot.
            		RemoteFile newItem = newFolderContents.get(newFolderContents.indexOf(file));
            		// Existing node objects are kept and given fresh info, so their own children,
            		// listeners and tasks survive the refresh.
            		file.mInfo = newItem.mInfo;
            	}
            	
            	// What remains are the items new to this folder; in the example, only D.
            	newFolderContents.removeAll(mFolderContents);            	

            	mFolderContents.addAll(newFolderContents);  
            	
            	// Server-built items arrive without a parent, so every child is linked to this
            	// node.
            	for (RemoteFile item : mFolderContents) {
            		item.setParent(RemoteFile.this);
            	}
            	
            	Collections.sort(mFolderContents);	
            	if (mListener != null) {
            		mListener.onFolderLoaded(mFolderContents.size());
            	}
            }
        }

        /**
         * Add dummy entry for shoving load next progress.
         */
        @Override
		protected void onPreExecute() {
            // Runs on the UI thread before the background work, so it reads the list while no
            // callback is changing it.
            mGetNextFailed = false;
    		// An empty folder asks for one page. Otherwise the task asks for at least the current
    		// count, which includes any trailing placeholder.
    		mRange = mFolderContents.size() == 0 ? REFRESH_STEP : mFolderContents.size();
    		// A trailing null left by a failed next-part load turns this refresh into a next-part
    		// request.
    		if (mFolderContents.size() > 0 && mFolderContents.get(mFolderContents.size() - 1) == null) {
    			mRequestNextPart = true;
    		}
    		if (mRequestNextPart) {
    			// One more page is requested beyond what is already loaded.
    			mRange += REFRESH_STEP;
				if (mFolderContents.size() > 0 && mFolderContents.get(mFolderContents.size() - 1) != null) {
					mFolderContents.add(null);
				}
    		}
		}
        
		@Override
		protected void onProgressUpdate(Integer... values)
		{
           	// Only the first progress value is passed to the listener.
           	if (mListener != null) {
           		mListener.onFolderLoadingProgress(values[0]);
           	}
		}
	}
}
