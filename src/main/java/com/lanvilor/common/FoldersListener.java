/*
 * Callbacks that report folder loading progress and completion, folder creation, file deletion and
 * renaming, file info, and errors.
 */
package com.lanvilor.common;

import java.util.ArrayList;

public interface FoldersListener {
	void onFolderLoadingProgress(Integer value);
	void onFolderLoaded(int loaded);
	void onFolderCreated(RemoteFile file);
	void onFilesDeleted(ArrayList<RemoteFile> files);
	void onFileRenamed(RemoteFile file, String oldName, String newName);
	void onError(Exception e);
	void onReceivedFileInfo(RemoteFile info);
}
