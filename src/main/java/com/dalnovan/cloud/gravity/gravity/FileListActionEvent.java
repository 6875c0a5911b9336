/*
 * Event naming one File, optionally with the list it came from. The list constructor picks the
 * file at the given position, and the single-file constructor leaves getFiles() null.
 */
package com.dalnovan.cloud.gravity.gravity;

import com.dalnovan.cloud.gravity.core.File;

import java.util.List;

public class FileListActionEvent {
	private File mFile;
	
	private List<File> files;
	
	public FileListActionEvent(List<File> files, int position) {
		this.files = files;
		// Throws IndexOutOfBoundsException when position falls outside the list.
		setFile(files.get(position));
	}
	
	public FileListActionEvent(File file) {
		setFile(file);
	}
	
	public File getFile() {
		return mFile;
	}
	
	public List<File> getFiles() {
		return files;
	}

	public void setFile(File mFile) {
		this.mFile = mFile;
	}
	
}
