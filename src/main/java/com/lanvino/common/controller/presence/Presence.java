package com.lanvino.common.controller.presence;

/** The user's own presence, stored with the IM history. */
public class Presence {

	/** The history file stores the ordinal: keep the order ImSessionHistory maps. */
	public enum EPresenceStatus {
		eAvailable, eAway, eBusy, eDoNotDisturb, eOnThePhone, eAppearOffline, eOffline, eUnknown,
		eConnected, eOutToLunch, eBeRightBack, eOnVacation, eOnHoliday
	}

	private EPresenceStatus mStatus = EPresenceStatus.eAvailable;
	private String mNickname;
	private String mPresenceNote;

	public EPresenceStatus getStatus() {
		return mStatus;
	}

	public void setStatus(EPresenceStatus aStatus) {
		mStatus = aStatus;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setNickname(String aNickname) {
		mNickname = aNickname;
	}

	public String getRealPresenceNote() {
		return mPresenceNote;
	}

	public void setPresenceNote(String aPresenceNote) {
		mPresenceNote = aPresenceNote;
	}
}
