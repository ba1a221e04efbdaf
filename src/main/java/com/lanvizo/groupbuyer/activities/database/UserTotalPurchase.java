/*
 * Holds one deal's id, URL and purchase count, plus a SparseIntArray of int-to-int pairs, and
 * moves all of it through an Android Parcel. writeToParcel and readFromParcel must handle fields
 * in the same order: deal id, URL, count, pair count, key array, value array. CREATOR rebuilds an
 * instance through the Parcel constructor.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

/**
 * Keeps track of total number of items the user has purchased
 * of a particular deal.
 */
public class UserTotalPurchase implements Parcelable {
	private int _dealId;
	private String _dealUrl;                //URL of Deal
	private int _totalPurchased;            //number of item the user has purchased
	/**
	 * Initialized here so it already exists when the Parcel constructor calls readFromParcel.
	 * Setting it to null makes writeToParcel throw NullPointerException.
	 */
	private SparseIntArray _selectiveArray = new SparseIntArray();
	
	public UserTotalPurchase() {
	}
	
	public UserTotalPurchase(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	public int getDealId() {
		return _dealId;
	}
	public void setDealId(int dealId) {
		this._dealId = dealId;
	}
	public String getDealUrl() {
		return _dealUrl;
	}
	public void setDealUrl(String dealUrl) {
		this._dealUrl = dealUrl;
	}
	public int getTotalPurchased() {
		return _totalPurchased;
	}
	public void setTotalPurchased(int totalPurchased) {
		this._totalPurchased = totalPurchased;
	}
	/**
	 * Returns the held array itself, so edits made through it show up in the next writeToParcel.
	 */
	public SparseIntArray getSelectiveArray() {
		return _selectiveArray;
	}
	public void setSelectiveArray(SparseIntArray selectiveArray) {
		this._selectiveArray = selectiveArray;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int f) {
		dest.writeInt(_dealId);
		dest.writeString(_dealUrl);
		dest.writeInt(_totalPurchased);
		
		// keyAt yields keys in ascending order. For pairs 7→1 and 3→2, this writes size 2, keys
		// [3, 7] and values [2, 1].
		int size = _selectiveArray.size();
		int[] keyArray = new int[size];
		int[] valArray = new int[size];
		int keyAtIndex = 0;
		int valAtIndex = 0;
		for (int i = 0; i < size; i++) {
			keyAtIndex = _selectiveArray.keyAt(i);
			valAtIndex = _selectiveArray.get(keyAtIndex);
			keyArray[i] = keyAtIndex;
			valArray[i] = valAtIndex;
		}
		
		dest.writeInt(size);
		dest.writeIntArray(keyArray);
		dest.writeIntArray(valArray);
	}

	private void readFromParcel(Parcel in) {
		setDealId(in.readInt());
		setDealUrl(in.readString());
		setTotalPurchased(in.readInt());
		
		int size = in.readInt();
		// With size 0 the two empty arrays written after it are still read, so any field or item
		// that follows stays in place.
		if (size >= 0) {
			int[] keyArray = new int[size];
			int[] valArray = new int[size];
			// readIntArray throws when the written length differs from the passed array's length,
			// so the size read above must equal what writeToParcel wrote.
			in.readIntArray(keyArray);
			in.readIntArray(valArray);
			
			for (int i = 0; i < size; i++) {
				_selectiveArray.put(keyArray[i], valArray[i]);
			}
		}
	}
	
	public static final Parcelable.Creator<UserTotalPurchase> CREATOR =
		new Parcelable.Creator<UserTotalPurchase>(){
		
		@Override
		public UserTotalPurchase createFromParcel(Parcel in) {
			return new UserTotalPurchase(in);
		}
		
		@Override
		public UserTotalPurchase[] newArray(int s) {
			return new UserTotalPurchase[s];
		}
	};
}
