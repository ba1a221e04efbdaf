/*
 * Holds one mission record, sends it through a Parcel, picks language-specific title, description
 * and terms through JSONParser, and decodes _params, whose JSON shape depends on _type. For type
 * 1, _params is an object with a merchant_id array and merchant_required; for type 2, it is an
 * array of objects, each with merchant_id and stamp_required. isExpired turns _endDate into a
 * date, and compareTo uses it to order missions. The two parcel methods must keep the same
 * fourteen-field order.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.beyondz.android.library.BZDevice;
import com.lanvizo.groupbuyer.activities.main.JSONParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mission implements Parcelable, Comparable<Mission> {
	public static final int TYPE_COLLECT_N_MERCHANT = 1;
	public static final int TYPE_COLLECT_N_STAMP = 2;
	public static final int TYPE_COLLECT_MOST_STAMPS= 3;
	public static final int TYPE_COLLECT_MOST_MERCHANTS = 4;
	
	public static final String KEY_APPLICATION_ID = "application_id";
	private static final String KEY_MERCHANT_ID = "merchant_id";
	private static final String KEY_MERCHANT_REQUIRED = "merchant_required";
	private static final String KEY_STAMP_REQUIRED = "stamp_required";
	
	private String _creationTime = "";
	private String _updateTime = "";
	private int _id;
	private String _startDate = "";
	/**
	 * isExpired picks the date-time pattern when this string is longer than 10 characters and the
	 * date-only pattern otherwise.
	 */
	private String _endDate = "";	// Format yyyy-MM-dd or yyyy-MM-dd HH:mm:ss
	private String _title = "";
	private String _description = "";
	private String _tnc = "";
	private int _type;
	/**
	 * A JSON string whose shape is set by _type; see the getParam methods.
	 */
	private String _params = "";
	private int _winnerCount;
	private String _image = "";
	private boolean _active;
	private boolean _completed;
	
	public Mission() {
	}

	public Mission(Parcel parcel) {
		readFromParcel(parcel);
	}

	public String getCreationTime() {
		return _creationTime;
	}

	public void setCreationTime(String creationTime) {
		_creationTime = creationTime;
	}

	public String getUpdateTime() {
		return _updateTime;
	}

	public void setUpdateTime(String updateTime) {
		_updateTime = updateTime;
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		_id = id;
	}

	public String getStartDate() {
		return _startDate;
	}

	public void setStartDate(String startDate) {
		_startDate = startDate;
	}

	public String getEndDate() {
		return _endDate;
	}

	public void setEndDate(String endDate) {
		_endDate = endDate;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public String getTnc() {
		return _tnc;
	}

	public void setTnc(String tnc) {
		_tnc = tnc;
	}

	public int getType() {
		return _type;
	}

	public void setType(int type) {
		_type = type;
	}

	public String getParams() {
		return _params;
	}

	public void setParams(String params) {
		_params = params;
	}

	public int getWinnerCount() {
		return _winnerCount;
	}

	public void setWinnerCount(int winnerCount) {
		_winnerCount = winnerCount;
	}

	public String getImage() {
		return _image;
	}

	public void setImage(String image) {
		_image = image;
	}

	public boolean isActive() {
		return _active;
	}

	public int isActiveIntValue() {
		return (_active ? 1 : 0);
	}

	public void setActive(boolean active) {
		_active = active;
	}

	public void setActive(int active) {
		_active = (active == 1 ? true : false);
	}

	public boolean isCompleted() {
		return _completed;
	}

	public void setCompleted(boolean completed) {
		_completed = completed;
	}

	// For Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_creationTime);
		dest.writeString(_updateTime);
		dest.writeInt(_id);
		dest.writeString(_startDate);
		dest.writeString(_endDate);
		dest.writeString(_title);
		dest.writeString(_description);
		dest.writeString(_tnc);
		dest.writeInt(_type);
		dest.writeString(_params);
		dest.writeString(_image);
		dest.writeInt(isActiveIntValue());
		// The winner count is written after the active flag, not in field order, and
		// readFromParcel reads it at the same point.
		dest.writeInt(_winnerCount);
		dest.writeInt(_completed ? 1 : 0);
	}

	private void readFromParcel(Parcel in) {
		setCreationTime(in.readString());
		setUpdateTime(in.readString());
		setId(in.readInt());
		setStartDate(in.readString());
		setEndDate(in.readString());
		setTitle(in.readString());
		setDescription(in.readString());
		setTnc(in.readString());
		setType(in.readInt());
		setParams(in.readString());
		setImage(in.readString());
		setActive(in.readInt());
		setWinnerCount(in.readInt());
		// Only exactly 1 reads back as completed.
		setCompleted(in.readInt() == 1);
	}

	public static final Parcelable.Creator<Mission> CREATOR = new Parcelable.Creator<Mission>() {
		public Mission createFromParcel(Parcel in) {
			return new Mission(in);
		}

		public Mission[] newArray(int size) {
			return new Mission[size];
		}
	};

	/**
	 * Missions that have not expired sort first, by end date ascending, so the soonest to end
	 * comes first. Expired missions sort last, by end date descending. For example, if a is not
	 * expired and b is, a.compareTo(b) is -1. Comparing the strings directly matches time order
	 * only because the formats are zero-padded from year down. Each comparison calls isExpired on
	 * both missions, which parses their dates again.
	 */
	@Override
	public int compareTo(Mission another) {
		if (another.isExpired()) {
			if (isExpired())
				return another.getEndDate().compareTo(getEndDate());
			else
				return -1;
		} else {
			if (isExpired())
				return 1;
			return getEndDate().compareTo(another.getEndDate());
		}
	}

	public String getTitle(String lang) {
		return JSONParser.getStringValueFromJSONString(_title, lang);
	}

	public String getDescription(String lang) {
		return JSONParser.getStringValueFromJSONString(_description, lang);
	}

	public String[] getTnc(String lang) {
		String tncString = JSONParser.getStringValueFromJSONString(_tnc, lang);
		String[] tncArray = JSONParser.toStringArray(tncString);
		return tncArray;
	}
	
	/**
	 * Type 1 example: {"merchant_id":[3,7],"merchant_required":1} gives [3,7]; a missing
	 * merchant_id array causes an exception that is caught, and the list comes back empty. Type 2
	 * example: [{"merchant_id":3,"stamp_required":2}] gives [3]. Any other type gives an empty
	 * list. On a parse error the stack trace is printed and the ids gathered so far are returned.
	 */
	public List<Integer> getParamMerchantIdList() {
		List<Integer> idList = new ArrayList<Integer>();
		try {
			if (_type == TYPE_COLLECT_N_MERCHANT) {
				JSONArray idArray = (new JSONObject(_params)).optJSONArray(KEY_MERCHANT_ID);
				for( int i=0; i< idArray.length(); i++) {
					idList.add(idArray.optInt(i,0));
				}
			} else if (_type == TYPE_COLLECT_N_STAMP) {
				JSONArray jsonArray = new JSONArray(_params);
				for (int i=0; i < jsonArray.length(); i++) {
					int id = jsonArray.getJSONObject(i).optInt(KEY_MERCHANT_ID, 0);
					idList.add(id);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return idList;
	}
	
	/**
	 * _params is parsed as an object before the type is checked, so a type-2 array makes the parse
	 * throw; the exception is caught and the result is still 0.
	 */
	public int getParamMerchantRequired() {
		int merchantRequired = 0;
		try {
			JSONObject jsonObject = new JSONObject(_params);
			if (_type == TYPE_COLLECT_N_MERCHANT) {
				merchantRequired = jsonObject.optInt(KEY_MERCHANT_REQUIRED, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return merchantRequired;
	}

	/**
	 * For type 2, index i of this list and of getParamMerchantIdList both come from element i of
	 * the same array, so the two lists pair up by position; a missing stamp_required gives 0 at
	 * that index.
	 */
	public List<Integer> getParamStampRequired() {
		List<Integer> stampRequiredList = new ArrayList<Integer>();
		try {
			if (_type == TYPE_COLLECT_N_STAMP) {
				JSONArray jsonArray = new JSONArray(_params);
				for (int i=0; i < jsonArray.length(); i++) {
					int stampRequired = jsonArray.getJSONObject(i).optInt(KEY_STAMP_REQUIRED, 0);
					stampRequiredList.add(stampRequired);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return stampRequiredList;
	}
	
	/**
	 * A mission counts as expired only once its end time is more than a full day past. The
	 * millisecond difference is divided by 86,400,000, the quotient is truncated toward zero, and
	 * 1 is added. An end 10 hours ago gives 0 + 1 = 1, not expired; an end 30 hours ago gives -1 +
	 * 1 = 0, expired.
	 */
	public boolean isExpired() {
		String dateFormat;
		if (_endDate.length() > 10) {
			dateFormat =  "yyyy-MM-dd HH:mm:ss";
		} else {
			dateFormat =  "yyyy-MM-dd";
		}
		Date endDate = BZDevice.convertDateStringToDate(_endDate, dateFormat);
		Date todayDate = new Date();
		// The millisecond constant fits in an int, and the long quotient is cast only after the
		// division, so the day count does not overflow for normal end dates.
		int daysLeft = (int) ((endDate.getTime() - todayDate.getTime())/(1000*60*60*24)) + 1;
		return (daysLeft <= 0);
	}
}
