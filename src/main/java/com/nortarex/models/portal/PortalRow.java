package com.nortarex.models.portal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.nortarex.message.PortalAdapter;
import com.nortarex.models.ComPacket;

import java.util.Date;

/**
 * One row of the chat list (a message or a call) shown by PortalAdapter.
 */
public abstract class PortalRow {

	protected ComPacket packet;
	protected Date date;
	protected long id;
	// seconds left before the row deletes itself, -1 = lives forever
	protected int lifeSpan = -1;

	public PortalRow() {
	}

	public abstract View getView(Context context, View convertView, ViewGroup parent, PortalAdapter.ViewHolder holder);

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getLifeSpan() {
		return lifeSpan;
	}

	public void setLifeSpan(int lifeSpan) {
		this.lifeSpan = lifeSpan;
	}

	// a downloaded file is now at this local path
	public void setLocalPath(String path) {
		packet.body = path;
	}
}
