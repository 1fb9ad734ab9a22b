/*
 * Gson model for a versioned list of remote stickers. The version defaults to 1, and the list is
 * null when absent.
 */
package com.renlenex.privateapi.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Stickers {
	
	public static final Stickers emptyStckers = new Stickers();
			
	@SerializedName("version")
	private int version = 1;
	
	@SerializedName("stickers")
	private ArrayList<RemoteStickerInfo> stickerInfos;
	
	public int getVersion()
	{
		return version;
	}
	
	public ArrayList<RemoteStickerInfo> getStickerInfos()
	{
		return stickerInfos;
	}

}
