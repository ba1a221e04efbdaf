/*
 * Carries the outcome of applying to a mission (application, user and mission ids plus an applied
 * flag) and passes it through an Android Parcel. The Parcel constructor first lets ApiResult read
 * its own part, then readFromParcel reads this class's four ints. CREATOR is the static entry
 * point Android uses to rebuild instances.
 */
package com.lanvizo.groupbuyer.activities.network;

import android.os.Parcel;
import android.os.Parcelable;

public class MissionApplicationResult extends ApiResult {
		
	public static final String KEY_APPLICATION_ID							= "application_id";
	public static final String KEY_USER_ID									= "user_id";
	public static final String KEY_MISSION_ID								= "mission_id";
	public static final String KEY_APPLIED									= "applied";
	
	private int _applicationId;
	private int _userId;
	private int _missionId;
	private boolean _applied;
	
	public MissionApplicationResult() {
		super();
	}
	
	public MissionApplicationResult(Parcel parcel) {
		super(parcel);
		
		readFromParcel(parcel);
	}
	
	public int getApplicationId() {
		return _applicationId;
	}
	
	public void setApplicationId(int applicationId) {
		_applicationId = applicationId;
	}
	
	public int getUserId() {
		return _userId;
	}
	
	public void setUserId(int userId) {
		_userId = userId;
	}
	
	public int getMissionId() {
		return _missionId;
	}
	
	public void setMissionId(int missionId) {
		_missionId = missionId;
	}
	
	public boolean isApplied() {
		return _applied;
	}
	
	/**
	 * Booleans travel through the Parcel as ints: true becomes 1 and false becomes 0.
	 */
	public int isAppliedIntValue() {
		return _applied ? 1 : 0;
	}
	
	public void setApplied(boolean applied) {
		_applied = applied;
	}
	
	/**
	 * Only exactly 1 counts as true; 0, 2 or -1 all give false.
	 */
	public void setApplied(int applied) {
		_applied = applied == 1;
	}

	// Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match readFromParcel exactly: application id, user id, mission id, then applied.
	 * Reordering one side without the other scrambles the fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_applicationId);
		dest.writeInt(_userId);
		dest.writeInt(_missionId);
		dest.writeInt(isAppliedIntValue());
	}

	private void readFromParcel(Parcel in) {
		setApplicationId(in.readInt());
		setUserId(in.readInt());
		setMissionId(in.readInt());
		setApplied(in.readInt());
	}

	/**
	 * Android looks up this static field by name to rebuild instances. createFromParcel goes
	 * through the Parcel constructor, so the ApiResult part is read before this class's fields.
	 */
	public static final Parcelable.Creator<MissionApplicationResult> CREATOR = new Parcelable.Creator<MissionApplicationResult>() {

		@Override
		public MissionApplicationResult createFromParcel(Parcel in) {
			return new MissionApplicationResult(in);
		}

		@Override
		public MissionApplicationResult[] newArray(int size) {
			return new MissionApplicationResult[size];
		}
		
	};
	
}
