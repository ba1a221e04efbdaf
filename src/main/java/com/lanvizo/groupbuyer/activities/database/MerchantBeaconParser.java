package com.lanvizo.groupbuyer.activities.database;

import org.altbeacon.beacon.BeaconParser;

/**
 * Parses the iBeacon frames of merchant beacons: uuid, major and minor as the three identifiers.
 */
public class MerchantBeaconParser extends BeaconParser {

	public static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

	public MerchantBeaconParser() {
		super();
		setBeaconLayout(IBEACON_LAYOUT);
	}
}
