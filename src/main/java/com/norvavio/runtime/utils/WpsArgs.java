/*
 * Holds launch settings for each of the three office apps: executable path, window width and
 * height, window id, shared command-line flags and a crypted flag. ARGS_MAP is filled at class
 * load with one preset per App, each at 1024x768 with window id 0. The presets are mutable through
 * setters, so any change affects every later user of the same entry.
 */
package com.norvavio.runtime.utils;

import java.util.HashMap;
import java.util.Map;

public class WpsArgs {
	
	public static enum App{
		WPS,
		WPP,
		ET,
	}
	
	public final  static Map<App, WpsArgs> ARGS_MAP = new HashMap<App, WpsArgs>();
	/**
	 * The trailing slash lets the app names be joined directly, for example the WPS entry gets
	 * path OFFICE6_PATH + "wps".
	 */
	private final  static String OFFICE6_PATH = "/opt/kingsoft/wps-office/office6/";
	private final static String COMMON_ARGS = "-automation -shield -multiply -x11embed";
	static {
		ARGS_MAP.put( App.WPS, new WpsArgs(OFFICE6_PATH + "wps", 1024, 768, 0, COMMON_ARGS));
		ARGS_MAP.put( App.WPP, new WpsArgs(OFFICE6_PATH + "wpp", 1024, 768, 0, COMMON_ARGS));
		ARGS_MAP.put( App.ET, new WpsArgs(OFFICE6_PATH + "et", 1024, 768,0,COMMON_ARGS));
	}
	
	private String path;
	private int width;
	private int height;
	private long winid;
	private String commonArgs;
	private boolean crypted;
	
	public WpsArgs(String path, int width, int height, long winid, String commonArgs, boolean crypted) {
		this.path = path;
		this.width = width;
		this.height = height;
		this.winid = winid;
		this.commonArgs = commonArgs;
		this.crypted = crypted;
	}
	
	/**
	 * Sets crypted to true, so all three presets in ARGS_MAP start with crypted true.
	 */
	public WpsArgs(String path, int width, int height, long winid, String commonArgs) {
		this.path = path;
		this.width = width;
		this.height = height;
		this.winid = winid;
		this.commonArgs = commonArgs;
		this.crypted = true;
	}
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public String getCommonArgs() {
		return commonArgs;
	}
	public void setCommonArgs(String commonArgs) {
		this.commonArgs = commonArgs;
	}
	public long getWinid() {
		return winid;
	}
	public void setWinid(long winid) {
		this.winid = winid;
	}
	public boolean isCrypted() {
		return crypted;
	}
	public void setCrypted(boolean crypted) {
		this.crypted = crypted;
	}

}
