package com.lanvino.common.controller.presence;

/**
 * The user's own presence: status, nickname and the note the user wrote. Kept by the IM
 * controller and stored with the IM history.
 */
public class Presence {

	/**
	 * The history file stores the ordinal, so the order must stay as ImSessionHistory maps it.
	 */
	public enum EPresenceStatus {
		eAvailable,
		eAway,
		eBusy,
		eDoNotDisturb,
		eOnThePhone,
		eAppearOffline,
		eOffline,
		eUnknown,
		eConnected,
		eOutToLunch,
		eBeRightBack,
		eOnVacation,
		eOnHoliday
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

	/** The note as the user wrote it, null when none was set. */
	public String getRealPresenceNote() {
		return mPresenceNote;
	}

	public void setPresenceNote(String aPresenceNote) {
		mPresenceNote = aPresenceNote;
	}
}
