/*
 * Declares what any message participant exposes: its number, name, type and ids, an avatar given a
 * default drawable, and whether it exists in the database.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.graphics.drawable.Drawable;

public interface IParticipant {

	public abstract String getParticipantNumber();

	public abstract Drawable getAvatar(Drawable defaultValue);

	public abstract String getParticipantName();
	
	public abstract long getParticipantId();

	public abstract boolean existsInDatabase();
	
	public abstract String getParticipantType();

	public abstract long getParticipantPersonId();

}
