/*
 * Carries the result of a stamp sync: lists of stamp redeems, gift redeems and mission
 * applications, a set of completed mission strings, a time stamp string and a nested Settings
 * holder. The KEY_ constants name those parts as string keys, and the last four name the fields
 * held in Settings. Every member is a plain get or set with no validation or copying, so each
 * getter returns exactly the object that was last set.
 */
package com.lanvizo.groupbuyer.activities.network;

import com.lanvizo.groupbuyer.activities.database.MerchantGiftRedeem;
import com.lanvizo.groupbuyer.activities.database.MissionApplication;
import com.lanvizo.groupbuyer.activities.database.StampRedeem;

import java.util.List;
import java.util.Set;

public class SyncStampResult {
    public static final String KEY_STAMPS = "stamps";
    public static final String KEY_APPLICATIONS = "applications";
    public static final String KEY_GIFTS = "gifts";
    public static final String KEY_TIME_STAMP = "time_stamp";
    public static final String KEY_SETTINGS = "settings";
    public static final String KEY_COMPLETED_MISSIONS = "completed_missions";
    public static final String KEY_RECEIVE_STAMP_NOTIFICATION = "receive_stamp_notification";
    public static final String KEY_AGE_GROUP = "age_group";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_STAMP_REMIND_DAY = "stamp_remind_day";

    /**
     * These references stay null until they are set, so readers must allow for null before
     * iterating.
     */
    private List<StampRedeem> _stampList;
    private List<MerchantGiftRedeem> _giftList;
    private List<MissionApplication> _applicationList;
    private Set<String> _completedMissionSet;
    /**
     * Unlike the other fields, this starts as an empty string rather than null, so getTimeStamp
     * returns null only after null has been set explicitly.
     */
    private String _timeStamp = "";
    private Settings _settings;

    public List<StampRedeem> getStampList() {
        return _stampList;
    }

    public void setStampList(List<StampRedeem> stampList) {
        _stampList = stampList;
    }

    public List<MerchantGiftRedeem> getGiftList() {
        return _giftList;
    }

    public void setGiftList(List<MerchantGiftRedeem> giftList) {
        _giftList = giftList;
    }

    public List<MissionApplication> getApplicationList() {
        return _applicationList;
    }

    public void setApplicationList(List<MissionApplication> applicationList) {
        _applicationList = applicationList;
    }

    public String getTimeStamp() {
        return _timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        _timeStamp = timeStamp;
    }

    public Settings getSettings() {
        return _settings;
    }

    public void setSettings(Settings settings) {
        _settings = settings;
    }

    public Set<String> getCompletedMissionSet() {
        return _completedMissionSet;
    }

    public void setCompletedMissionSet(Set<String> completedMissionSet) {
        _completedMissionSet = completedMissionSet;
    }

    /**
     * Holds the user's settings. The notification flag is kept as a boolean but can also be read
     * and written as 0 or 1, while age group, gender and remind day are plain ints with no range
     * checks.
     */
    public static class Settings {
        private boolean _receiveStampNotification;
        private int _ageGroup;
        private int _gender;
        private int _stampRemindDay;

        public boolean isReceiveStampNotification() {
            return _receiveStampNotification;
        }

        /**
         * Returns 1 for true and 0 for false, the same int form that the int overload of the
         * setter reads back.
         */
        public int isReceiveStampNotificationIntValue() {
            return _receiveStampNotification ? 1 : 0;
        }

        public void setReceiveStampNotification(boolean receiveStampNotification) {
            _receiveStampNotification = receiveStampNotification;
        }

        public void setReceiveStampNotification(int receiveStampNotification) {
            // Only exactly 1 gives true: 1 sets true, while 0, 2 or -1 all set false.
            _receiveStampNotification = (receiveStampNotification == 1);
        }

        public int getAgeGroup() {
            return _ageGroup;
        }

        public void setAgeGroup(int ageGroup) {
            _ageGroup = ageGroup;
        }

        public int getGender() {
            return _gender;
        }

        public void setGender(int gender) {
            _gender = gender;
        }

        public int getStampRemindDay() {
            return _stampRemindDay;
        }

        public void setStampRemindDay(int stampRemindDay) {
            _stampRemindDay = stampRemindDay;
        }
    }
}
