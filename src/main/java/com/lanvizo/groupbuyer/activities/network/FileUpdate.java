package com.lanvizo.groupbuyer.activities.network;

/**
 * One static file to download: the absolute source URL and the target path in the app data folder.
 */
public class FileUpdate {
	
	private String _source = "";
	private String _target = "";
	
	public String getSource() {
		return _source;
	}
	
	public void setSource(String source) {
		_source = source;
	}
	
	public String getTarget() {
		return _target;
	}
	
	public void setTarget(String target) {
		_target = target;
	}
}
