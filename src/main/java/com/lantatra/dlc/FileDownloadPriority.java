/*
 * A Parcelable pair of a filename fragment and a priority, which DLCQueueManager uses to reorder
 * download tasks. Instances can be passed through Android parcels.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

public class FileDownloadPriority implements Parcelable {
	private String filename;
	private int priority;
	
	public FileDownloadPriority(String filename, int priority) {
		this.filename = filename;
		this.priority = priority;
	}

	public static FileDownloadPriority create(String filename, int priority) {
		return new FileDownloadPriority(filename, priority);
	}
	
	public String getFilename() {
		return filename;
	}
	
	public int getPriority() {
		return priority;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The private Parcel constructor must read the fields in this same order, string first and
		// then int.
		dest.writeString(filename);
		dest.writeInt(priority);
	}
	
    public static final Parcelable.Creator<FileDownloadPriority> CREATOR
            = new Parcelable.Creator<FileDownloadPriority>() {
		@Override
		public FileDownloadPriority createFromParcel(Parcel in) {
		    return new FileDownloadPriority(in);
		}
		
		@Override
		public FileDownloadPriority[] newArray(int size) {
		    return new FileDownloadPriority[size];
		}
    };

    private FileDownloadPriority(Parcel in) {
    	this.filename = in.readString();
    	this.priority = in.readInt();
	}

}
