/*
 * Plain holder linking a mission id and a user id, with its own id and creation time. Unlike
 * Mission, it has no JSON handling and no Parcelable support.
 */
package com.lanvizo.groupbuyer.activities.database;

public class MissionApplication {
	private String _creationTime = "";
	private int _id;
	private int _missionId;
	private int _userId;

	public String getCreationTime() {
		return _creationTime;
	}

	public void setCreationTime(String creationTime) {
		_creationTime = creationTime;
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		_id = id;
	}

	public int getMissionId() {
		return _missionId;
	}
	
	public void setMissionId(int missionId) {
		_missionId = missionId;
	}

	public int getUserId() {
		return _userId;
	}
	
	public void setUserId(int userId) {
		_userId = userId;
	}
}
