/*
 * Holds the metadata of one cloud storage entry (name, ids, size, MIME type, dates and media
 * details) together with the CloudAccount it belongs to, exposed through plain getters and
 * setters. Two static helpers work from a path: getMimeType calls getExtensionFromPath first, then
 * looks up the MIME type for that extension. The account getters read straight through the linked
 * CloudAccount, so setAccount must come before getAccountID, getAccountIconColour or
 * getAccountInitials, or they throw NullPointerException. The formatted size and date come from
 * the inherited readableFileSize and readableDate.
 */
package com.dalnovan.cloud.gravity.core;

import android.databinding.ObservableField;
import android.graphics.drawable.Drawable;
import android.webkit.MimeTypeMap;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class File extends MeasurableDataObject {
	
	private final static String TAG = "MeasurableDataObject";
	
	private String filename;
	
	private String remoteFileID;
	
	/**
	 * Single parent id, independent of the parentFolderId list below, so setting one leaves the
	 * other unchanged.
	 */
	private String parentFolderID;
	
	private String parentFolderName;
	
	private String description;
	
	private Long size;
	
	private String downloadUrl;
	
	private String mimeType;
	
    private Date modifiedDate;
	
	private CloudAccount account;
	
    private String iconUrl;
	
    private String extension;
	
	/**
	 * Boxed, so it is null until set, and unboxing the result of getDeleted() then throws
	 * NullPointerException.
	 */
	private Boolean isDeleted;
	
	private FsObjectType type;
    /**
     * A list of parent ids kept apart from parentFolderID; the two getters differ only in the case
     * of "ID" and "Id".
     */
    private List<String> parentFolderId;
    private String MD5;
    
	/**
	 * Returns the text after the last dot, or null when the path has no dot. The dot is quoted
	 * because String.split takes a regex, and the limit -1 keeps a trailing empty part, so "a."
	 * gives "". Example: "a.tar.gz" gives "gz". A null path throws.
	 */
	public static String getExtensionFromPath(String path) {
		String retval = null;
		if (path.contains(".")) {
			String[] splittedFileName = path.split(Pattern.quote("."), -1);
			
			if(splittedFileName.length > 0) {
				retval = splittedFileName[splittedFileName.length - 1];
			}
		}
		return retval;
	}
	
	/**
	 * Returns null when the path has no dot or MimeTypeMap has no type for the extension;
	 * "photo.JPG" is looked up as "JPG", with no case change here, and a null path throws inside
	 * getExtensionFromPath.
	 */
	public static String getMimeType(String path) {
		String retval = null;
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String extension = getExtensionFromPath(path);
			if (extension != null) {
				 retval = mime.getMimeTypeFromExtension(extension);
			}
		return retval;
	}
	
	
	public String getMD5() {
		return MD5;
	}


	public void setMD5(String mD5) {
		MD5 = mD5;
	}


	/**
	 * Throws NullPointerException when no account has been set.
	 */
	public int getAccountID() {
		return this.account.getAccountId();
	}
	
	/**
	 * ID of the remote file in the server.
	 */
	public String getRemoteFileID() {
		return remoteFileID;
	}


	public void setRemoteFileID(String remoteFileID) {
		this.remoteFileID = remoteFileID;
	}


	public String getParentFolderID() {
		return parentFolderID;
	}


	public void setParentFolderID(String parentFolderID) {
		this.parentFolderID = parentFolderID;
	}


	public String getDownloadUrl() {
		return downloadUrl;
	}


	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}


	public String getExtension() {
		return extension;
	}


	public void setExtension(String extension) {
		this.extension = extension;
	}


	public String getIconUrl() {
		return iconUrl;
	}


	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}


	public String getIndexableText() {
		return indexableText;
	}


	public void setIndexableText(String indexableText) {
		this.indexableText = indexableText;
	}


	public String getMimeType() {
		return mimeType;
	}


	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}


	public Date getModifiedDate() {
		return modifiedDate;
	}


	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	
	/**
	 * Takes milliseconds since the epoch, as Date.setTime does. A null Long throws on unboxing,
	 * and a bare null argument matches both overloads and will not compile without a cast.
	 */
	public void setModifiedDate(Long milliseconds) {
		Date myDate = new Date();
		myDate.setTime(milliseconds);
		this.modifiedDate = myDate;
	}

    private String indexableText;


	public String getFilename() {
		return filename;
	}


	public void setFilename(String filename) {
		this.filename = filename;
	}


	public Long getSize() {
		return size;
	}


	public void setSize(Long size) {
		this.size = size;
	}
	
	/**
	 * Passes the boxed size, which may be null, to the inherited readableFileSize.
	 */
	public String getSizeFormatted() {
        return readableFileSize(size);
    }

	public String getModifiedDateFormatted() {
		return readableDate(modifiedDate);
		
	}

	
	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public Boolean getDeleted() {
		return isDeleted;
	}


	public void setDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}


	public CloudAccount getAccount() {
		return account;
	}


	public void setAccount(CloudAccount account) {
		this.account = account;
	}
	
	public String getParentFolderName() {
		return parentFolderName;
	}


	public void setParentFolderName(String parentFolderName) {
		this.parentFolderName = parentFolderName;
	}

    public FsObjectType getType() {
        return type;
    }

    public void setType(FsObjectType type) {
        this.type = type;
    }
    
    public List<String> getParentFolderId(){
    	return parentFolderId;
    }
    
    public void setParentFolderId(List<String> parentFolderId){
    	this.parentFolderId = parentFolderId;
    }

    /**
     * Public and not initialised here, so it stays null until some caller assigns an
     * ObservableField.
     */
    public ObservableField<Drawable> thumbnailImage;
    public String getAccountIconColour() {
    	return account.getIconColor();
    }
    
    /**
     * Returns the first two characters of the username, or "NA" when it is null. A shorter
     * username is returned whole.
     */
    public String getAccountInitials() {
    	String retval = "NA";
    	
    	if (account.getUsername() != null) {
    		// An empty username gives "", not "NA"; "alice" gives "al".
    		retval = account.getUsername().substring(0, Math.min(2, account.getUsername().length()));
    	}
    	
    	return retval;
    }
    
    /**
     * Width, height and coordinates are primitives, so an unset value reads as 0 and cannot be
     * told apart from a real 0; mediaTimeTaken stays null until set.
     */
    private long mediaWidth;
    
    private long mediaHeight;

    private double mediaLongitude;

    private double mediaLatitude;

    private java.util.Date mediaTimeTaken;
    
	public void setMediaLongitude(double value) {
		this.mediaLongitude = value;
	}

	public void setMediaLatitude(double value) {
		this.mediaLatitude = value;
	}

	public void setMediaTimeTaken(java.util.Date mediaTimeTaken) {
		this.mediaTimeTaken = mediaTimeTaken;
	}

	public void setMediaWidth(long value) {
		this.mediaWidth = value;
	}

	public void setMediaHeight(long value) {
		this.mediaHeight = value;
	}
	
	public  double getMediaLongitude() {
		return this.mediaLongitude;
	}
	
	public double getMediaLatitude() {
		return this.mediaLatitude;
	}

    public java.util.Date getMediaTimeTaken() {
		return this.mediaTimeTaken;
	}
	
	public long getMediaWidth() {
		return this.mediaWidth;
	}

	public long getMediaHeight() {
		return this.mediaHeight;
	}

}
