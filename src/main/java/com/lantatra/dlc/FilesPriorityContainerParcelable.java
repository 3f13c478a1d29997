/*
 * Moves every DLC's per-file priorities through a Parcel: build wraps each inner map in a
 * FilesPriorityParcelable, writeToParcel writes the outer map with those wrappers as values,
 * CREATOR reads it back, and getMap unwraps it into plain nested maps again.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The file download priorities of every DLC, by DLC id, as DLC sends them to DownloaderService.
 */
public class FilesPriorityContainerParcelable implements Parcelable {
	private final Map<String, FilesPriorityParcelable> map;

	private FilesPriorityContainerParcelable(Map<String, FilesPriorityParcelable> map) {
		this.map = map;
	}

	public static FilesPriorityContainerParcelable build(Map<String, Map<String, FileDownloadPriority>> priorities) {
		Map<String, FilesPriorityParcelable> map = new HashMap<String, FilesPriorityParcelable>();
		for (Map.Entry<String, Map<String, FileDownloadPriority>> entry : priorities.entrySet()) {
			// Each inner map is copied, so later changes to the caller's maps do not reach what
			// gets sent.
			map.put(entry.getKey(), new FilesPriorityParcelable(new HashMap<String, FileDownloadPriority>(entry.getValue())));
		}
		return new FilesPriorityContainerParcelable(map);
	}

	public Map<String, Map<String, FileDownloadPriority>> getMap() {
		Map<String, Map<String, FileDownloadPriority>> priorities = new HashMap<String, Map<String, FileDownloadPriority>>();
		for (Map.Entry<String, FilesPriorityParcelable> entry : map.entrySet()) {
			// The outer map is new, but each inner map is the wrapper's own, not a copy.
			priorities.put(entry.getKey(), entry.getValue().getMap());
		}
		return priorities;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(map);
	}

	public static final Parcelable.Creator<FilesPriorityContainerParcelable> CREATOR = new Parcelable.Creator<FilesPriorityContainerParcelable>() {
		@Override
		public FilesPriorityContainerParcelable createFromParcel(Parcel in) {
			Map<String, FilesPriorityParcelable> map = new HashMap<String, FilesPriorityParcelable>();
			// The class loader is needed to recreate the FilesPriorityParcelable values that
			// writeMap stored by class name.
			in.readMap(map, FilesPriorityParcelable.class.getClassLoader());
			return new FilesPriorityContainerParcelable(map);
		}

		@Override
		public FilesPriorityContainerParcelable[] newArray(int size) {
			return new FilesPriorityContainerParcelable[size];
		}
	};
}
