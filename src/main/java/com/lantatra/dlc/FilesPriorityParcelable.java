/*
 * Lets FilesPriorityContainerParcelable carry a file-to-priority map as a Parcelable value:
 * writeToParcel writes the map, and CREATOR reads it into a new HashMap.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One DLC's file download priorities, by file name.
 */
public class FilesPriorityParcelable implements Parcelable {
	private final Map<String, FileDownloadPriority> map;

	public FilesPriorityParcelable(Map<String, FileDownloadPriority> map) {
		// The map is held as given, not copied; getMap hands out the same instance.
		this.map = map;
	}

	public Map<String, FileDownloadPriority> getMap() {
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(map);
	}

	public static final Parcelable.Creator<FilesPriorityParcelable> CREATOR = new Parcelable.Creator<FilesPriorityParcelable>() {
		@Override
		public FilesPriorityParcelable createFromParcel(Parcel in) {
			Map<String, FileDownloadPriority> map = new HashMap<String, FileDownloadPriority>();
			// FileDownloadPriority's class loader lets readMap rebuild values written as that
			// type.
			in.readMap(map, FileDownloadPriority.class.getClassLoader());
			return new FilesPriorityParcelable(map);
		}

		@Override
		public FilesPriorityParcelable[] newArray(int size) {
			return new FilesPriorityParcelable[size];
		}
	};
}
