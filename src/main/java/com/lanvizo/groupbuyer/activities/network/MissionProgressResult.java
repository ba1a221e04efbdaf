/*
 * Carries a user's progress on a mission: user and mission ids, a progress string, and completed
 * and applied flags. These pass through a Parcel after ApiResult's own data. The progress string
 * holds JSON text, and each helper at the end parses it afresh on every call in its own expected
 * shape. Parse errors are printed and swallowed, so callers get an empty or partly filled
 * collection, or 0.
 */
package com.lanvizo.groupbuyer.activities.network;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionProgressResult extends ApiResult {
	
	public static final String KEY_USER_ID									= "user_id";
	public static final String KEY_MISSION_ID								= "mission_id";
	public static final String KEY_PROGRESS									= "progress";
	public static final String KEY_COMPLETED								= "completed";
	public static final String KEY_APPLIED									= "applied";
	public static final String KEY_MERCHANT_ID								= "merchant_id";
	public static final String KEY_STAMP_COUNT								= "stamp_count";
	public static final String KEY_RANK										= "rank";
	public static final String KEY_OUT_OF_RANK								= "out_of_rank";
	
	private int _userId;
	private int _missionId;
	private String _progress;
	private boolean _completed;
	private boolean _applied;
		
	public MissionProgressResult() {
		super();
	}
	
	public MissionProgressResult(Parcel parcel) {
		super(parcel);
		
		readFromParcel(parcel);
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
	
	public String getProgress() {
		return _progress;
	}
	
	public void setProgress(String progress) {
		_progress = progress;
	}
	
	public boolean isCompleted() {
		return _completed;
	}
	
	public int isCompletedIntValue() {
		return _completed ? 1 : 0;
	}
	
	public void setCompleted(boolean completed) {
		_completed = completed;
	}
	
	public void setCompleted(int complete) {
		_completed = complete == 1;
	}
	
	public boolean isApplied() {
		return _applied;
	}
	
	public int isAppliedIntValue() {
		return _applied ? 1 : 0;
	}
	
	public void setApplied(boolean applied) {
		_applied = applied;
	}
	
	public void setApplied(int applied) {
		_applied = applied == 1;
	}
	
	// Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match readFromParcel: user id, mission id, progress, completed,
		// applied.
		dest.writeInt(_userId);
		dest.writeInt(_missionId);
		dest.writeString(_progress);
		dest.writeInt(isCompletedIntValue());
		dest.writeInt(isAppliedIntValue());
	}

	private void readFromParcel(Parcel in) {
		setUserId(in.readInt());
		setMissionId(in.readInt());
		setProgress(in.readString());
		setCompleted(in.readInt());
		setApplied(in.readInt());
	}

	public static final Parcelable.Creator<MissionProgressResult> CREATOR = new Parcelable.Creator<MissionProgressResult>() {

		@Override
		public MissionProgressResult createFromParcel(Parcel in) {
			return new MissionProgressResult(in);
		}

		@Override
		public MissionProgressResult[] newArray(int size) {
			return new MissionProgressResult[size];
		}
		
	};

	/**
	 * Expects a JSON object whose merchant_id entry is an array of ints; for {"merchant_id":[3,7]}
	 * the result is [3, 7]. If a later element is not an int, the ids read before it are kept.
	 */
	public List<Integer> getCompletedIdList() {
		List<Integer> completedIdList = new ArrayList<Integer>();
		
		try {
			JSONObject jsonObject = new JSONObject(_progress);
			JSONArray idArray = jsonObject.getJSONArray(MissionProgressResult.KEY_MERCHANT_ID);
			
			for (int i = 0; i < idArray.length(); i++) {
				completedIdList.add(idArray.getInt(i));
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return completedIdList;
	}
	
	/**
	 * Expects a top-level JSON array of objects (not an object), each with merchant_id and
	 * stamp_count. For [{"merchant_id":3,"stamp_count":2},{"merchant_id":5}] the result maps 3 to
	 * 2 and 5 to 0, since optInt gives 0 for a missing key. An entry without merchant_id lands
	 * under key 0, and a repeated id keeps the last count.
	 */
	public SparseIntArray getStampCountArray() {
		SparseIntArray stampCountArray = new SparseIntArray();
		
		try {
			JSONArray jsonArray = new JSONArray(_progress);
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject infoObject = jsonArray.getJSONObject(i);
				int id = infoObject.optInt(KEY_MERCHANT_ID);
				int stampCount = infoObject.optInt(KEY_STAMP_COUNT);
				
				stampCountArray.put(id, stampCount);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return stampCountArray;
	}
	
	/**
	 * Expects an object with an int rank; for {"rank":4} this returns 4. A missing key or any
	 * other JSON shape gives 0, which callers cannot tell apart from a real rank of 0.
	 */
	public int getRanking() {
		int ranking = 0;
		
		try {
			JSONObject jsonObject = new JSONObject(_progress);
			ranking = jsonObject.getInt(KEY_RANK);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return ranking;
	}
	
	/**
	 * Same object shape and 0 fallback as getRanking, but reads out_of_rank instead.
	 */
	public int getOutOfRank() {
		int outOfRank = 0;
		
		try {
			JSONObject jsonObject = new JSONObject(_progress);
			outOfRank = jsonObject.getInt(KEY_OUT_OF_RANK);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return outOfRank;
	}

}
