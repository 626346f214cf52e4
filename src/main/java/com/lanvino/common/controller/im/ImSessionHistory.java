/*
 * Saves IM sessions and the user's presence to a private app file, and reads them back.
 * saveImSessionList writes line-based text: a begin tag, one presence line, and then for each
 * session a header line, one line per message and an end-of-session line, finished by a file-end
 * tag. Each line starts with a tag, and its fields are joined by a fixed separator.
 * loadImSessionList parses that text line by line, rebuilding ImSession objects into the caller's
 * table and filling the caller's Presence. getFileName chooses between a shared file, a
 * per-account file and a legacy file, and it deletes files that are out of date when saving.
 */
package com.lanvino.common.controller.im;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class ImSessionHistory implements IImSessionHistory{
	
	/**
	 * Created lazily by getInstance; the controller passed on the first call is the one kept for
	 * every later call.
	 */
	private static ImSessionHistory mSingletonInstance;
	private IController mController;
	private Context mContext;
	
	private final String LOG_TAG = "ImHistory";
	/**
	 * Filled with a separator and a user name: "_" and "user1" give ImHistory{_user1}.dat, while
	 * two empty strings give ImHistory{}.dat, the shared name.
	 */
	private final String TMP_FILENAME = "ImHistory{%s%s}.dat";
	/**
	 * Legacy name, read on load only when the current file is absent, and deleted by every save.
	 */
	private final String TMP_FILENAME_OLD = "ImHistory.dat";
	/**
	 * The loader tests each line against these tags with startsWith, and a line matching none of
	 * them is skipped.
	 */
	private final String TAG_BEGIN = "#B#";
	private final String TAG_PRESENCE = "#P#";
	private final String TAG_SESSION = "#S#";
	private final String TAG_INSTANT_MESSAGE = "#M#";
	private final String TAG_SESSION_END = "#L#";
	private final String TAG_FILE_END = "#E#";
	/**
	 * Passed to String.split as a regex, but it holds no metacharacters, so it splits literally.
	 * Split drops trailing empty fields, which is why the writer stores a single space for null
	 * values.
	 */
	private final String FIELD_SEPARATOR = "#!#!#";
	/**
	 * The character with code 1 replaces '\n' inside message text on write and is turned back on
	 * read, so each message stays on one line for readLine.
	 */
	private final char LINE_SEPARATOR = 1;
	private final char FILE_NEW_LINE = '\n';
	private final int BUFFER_SIZE = 8192;
	/**
	 * Read once in the constructor; when true, history is kept in a file per primary account.
	 */
	private boolean mMultipleNamingSessions = false;
	
	
	private ImSessionHistory(IController aController){
		//	set controller context
		mController = aController;
		mContext = mController.getContext();
		
		mMultipleNamingSessions = mController.getSettingsCtrl().getEvents().getBool(ESetting.MultipleImSessionSave);
	}
	
	/**
	 * Later calls return the existing instance and ignore aController.
	 */
	public static ImSessionHistory getInstance(IController aController) {
		if(mSingletonInstance == null) {
			mSingletonInstance = new ImSessionHistory(aController);
		}
		return mSingletonInstance;
	}
	
	
	@Override
	public synchronized void loadImSessionList(Hashtable<String, ImSession> aSessionList, Presence aPresence) {
		// The table is emptied first, so when no file exists it ends up empty, and aPresence is
		// left unchanged.
		aSessionList.clear();
		String lsFileName = getFileName(EFileAction.Load);
		// Fallback order: the name from getFileName, then the legacy file, then nothing.
		if (!fileExists(lsFileName)) {		//try to load file name from earlier version
			if (fileExists(TMP_FILENAME_OLD)) {
				lsFileName = TMP_FILENAME_OLD;
			} else {						//no file to read
				lsFileName = null;
			}
		}
		
		if (lsFileName != null) {
			try (FileInputStream lFileInputStream = mContext.openFileInput(lsFileName)) {
				boolean lbSuccess = true;
				InputStreamReader lInputStreamReader = new InputStreamReader(lFileInputStream);
				BufferedReader lBufferedReader = new BufferedReader(lInputStreamReader, BUFFER_SIZE);
				String lsLineContent = lBufferedReader.readLine();
				String[] loLineContent;
				if (lsLineContent != null) {
					// A file whose first line is not the begin tag is ignored entirely.
					if (lsLineContent.equals(TAG_BEGIN)) {
						Account lAccount = null;
						ImSession lImSession = null;
						ImSession.ESessionType lSessionType = null;
						String lsAddress = "";
						
						// The loop ends on the file-end tag, at end of stream, or on a malformed
						// session header. Any exception, such as a short line indexed past its end
						// or a non-numeric unread count, goes to the outer catch and also ends
						// loading, keeping the sessions already put.
						while (lbSuccess == true) {
							lsLineContent = lBufferedReader.readLine();
							if (lsLineContent != null) {
								if (lsLineContent.startsWith(TAG_PRESENCE)) {
									loLineContent = parseLine(lsLineContent);
									// Presence fields are [1] status ordinal, [2] nickname and [3]
									// note; the writer stores a space for an empty nickname or
									// note so these checks pass. A non-numeric status becomes -1,
									// which maps to eUnknown.
									if (loLineContent != null && !TextUtils.isEmpty(loLineContent[1]) 
										&& !TextUtils.isEmpty(loLineContent[2]) && !TextUtils.isEmpty(loLineContent[3])) {
										String lsPresenceStatus = loLineContent[1].trim();
										String lsNickname = loLineContent[2].trim();
										String lsPresenceNote = loLineContent[3].trim();
										int liPresenceStatus = -1;
										if (TextUtils.isDigitsOnly(lsPresenceStatus)) {
											liPresenceStatus = Integer.parseInt(lsPresenceStatus);
										}
										Presence.EPresenceStatus lPresenceStatus = getPresenceStatus(liPresenceStatus);
										aPresence.setStatus(lPresenceStatus);
										aPresence.setNickname(lsNickname);
										aPresence.setPresenceNote(lsPresenceNote);
										Log.d(LOG_TAG, String.format("loadImSessionList() - Presence= status:%s, nick:%s, note:%s", lPresenceStatus, lsNickname, lsPresenceNote));
									}
									continue;
								}
								if (lsLineContent.startsWith(TAG_SESSION)) {
									loLineContent = parseLine(lsLineContent);
									if (loLineContent != null && !TextUtils.isEmpty(loLineContent[1]) 
										&& !TextUtils.isEmpty(loLineContent[2]) && !TextUtils.isEmpty(loLineContent[3])
										&& !TextUtils.isEmpty(loLineContent[4])) {
										// Fields are [1] account nickname, [2] session type, [3]
										// remote address and [4] unread count. An unknown account
										// gives null here: the session is still built but is
										// dropped at its end tag.
										lAccount = getAccount(loLineContent[1].trim());
										lSessionType = getSessionType(loLineContent[2].trim());
										lsAddress = loLineContent[3].trim();
										int nNumberOfUnreadMessages = Integer.parseInt(loLineContent[4].trim());
										
										lImSession = new ImSession(lAccount, lsAddress, lSessionType, nNumberOfUnreadMessages);
										
										// [5] session id and [6] remote name are optional, so
										// shorter lines still load; a lone space written for null
										// becomes null again.
										if (loLineContent.length >= 6 && !TextUtils.isEmpty(loLineContent[5])) {
											lImSession.setSessionId(loLineContent[5].equals(" ") ? null : loLineContent[5].trim());
										}
										
										if (loLineContent.length >= 7 && !TextUtils.isEmpty(loLineContent[6])) {
											lImSession.setRemoteName(loLineContent[6].equals(" ") ? null : loLineContent[6].trim());
										}
										
										Log.d(LOG_TAG, String.format("loadImSessionList() - Session= id:%s, acc:%s, address:%s, sType:%s, noUnread:%s", lImSession.getSessionId(), loLineContent[1].trim(), lsAddress, lSessionType, nNumberOfUnreadMessages));
									} else {
										// A session header missing a required field stops the
										// whole load, not just this session.
										lbSuccess = false;
									}
									continue;
								}
								if (lsLineContent.startsWith(TAG_INSTANT_MESSAGE)) {
									loLineContent = parseLine(lsLineContent);
									// Messages attach to the latest session header; a message seen
									// before any header is skipped.
									if (lImSession != null && loLineContent != null && !TextUtils.isEmpty(loLineContent[1])
										&& !TextUtils.isEmpty(loLineContent[2]) && !TextUtils.isEmpty(loLineContent[3])
										&& !TextUtils.isEmpty(loLineContent[4]) && !TextUtils.isEmpty(loLineContent[5])) {
										String lsMessageType = loLineContent[1].trim();
										// Message fields are [1] type, [2] text, [3] message date,
										// [4] delivery date and [5] error type, matching the
										// writer's order.
										String lsMessage = loLineContent[2].trim().replace(LINE_SEPARATOR, FILE_NEW_LINE);
										String lsMessageDate = loLineContent[3].trim();
										String lsDeliveryDate = loLineContent[4].trim();
										String lsErrorType = loLineContent[5].trim();
										int liMessageType = -1;
										if (TextUtils.isDigitsOnly(lsMessageType)) {
											liMessageType = Integer.parseInt(lsMessageType);
										}
										InstantMessage.EInstantMessageType lInstantMessageType = getInstantMessageType(liMessageType);
										int liErrorType = -1;
										if (TextUtils.isDigitsOnly(lsErrorType)) {
											liErrorType = Integer.parseInt(lsErrorType);
										}
										IImManager.EImErrorType lErrorType = getErrorType(liErrorType);
										
										// Both dates default to now. The parses run in order, so
										// if the message date parses and the delivery date fails,
										// only the delivery date stays at now.
										Date ldMessageDate = new Date();
										Date ldDeliveryDate = new Date();
										
										try {
											ldMessageDate = new Date(Long.parseLong(lsMessageDate));
											ldDeliveryDate = new Date(Long.parseLong(lsDeliveryDate));
										} catch (Exception e) {
											Log.e(LOG_TAG, "Error date convertig, date: " + lsMessageDate + "/" + lsDeliveryDate + ", error: " + e.getMessage());
										}
										
										InstantMessage lInstantMessage = new InstantMessage(lImSession, lInstantMessageType, lsMessage, ldMessageDate, ldDeliveryDate);
										
										lInstantMessage.setErrorType(lErrorType);
										// [6] message id is optional, so message lines without it
										// still load.
										if (loLineContent.length >= 7 && !TextUtils.isEmpty(loLineContent[6])) {
											lInstantMessage.setInstantMessageId(loLineContent[6].equals(" ") ? null : loLineContent[6].trim());
										}
										
										lImSession.addInstantMessageToSession(lInstantMessage);
									}
									continue;
								}
								if (lsLineContent.startsWith(TAG_SESSION_END)) {
									// A session enters the table only at its end tag and only with
									// a known account; a later session with the same key replaces
									// the earlier one.
									if (!TextUtils.isEmpty(lsAddress) && lImSession != null && lAccount != null) {
										String lsImSessionKey = mController.getImCtrl().getEvents().
												getImSessionKey(lAccount.getNickname(), lsAddress, lSessionType);
										aSessionList.put(lsImSessionKey, lImSession);
									}
									continue;
								}
								// Anything after the file-end tag is never read.
								if (lsLineContent.startsWith(TAG_FILE_END)) {
									lbSuccess = false;
									continue;
								}
							} else {						//end of stream without end tag
								// A file cut off before the end tag keeps the sessions whose end
								// tag was reached.
								lbSuccess = false;
							}
						}
					}
				}
				
				lBufferedReader.close();
				lInputStreamReader.close();
				lFileInputStream.close();
				
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error reading from history file: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public synchronized void saveImSessionList(Object[] aImSessionList, Presence aPresence) {
		// Nothing is written only when both arguments are null; a null presence just leaves out
		// the presence line.
		if (aPresence != null || aImSessionList != null) {
			// getFileName(Save) may delete the shared and legacy files before this opens the
			// target, and private mode replaces any earlier contents.
			try (FileOutputStream lFileOutputStream = mContext.openFileOutput(getFileName(EFileAction.Save), Context.MODE_PRIVATE)) {
				BufferedWriter lBufferedWriter = new BufferedWriter(new OutputStreamWriter(lFileOutputStream), BUFFER_SIZE);
				lBufferedWriter.write(TAG_BEGIN);
				lBufferedWriter.write(FILE_NEW_LINE);
				writePresence(lBufferedWriter, aPresence);
				if (aImSessionList != null) {
					// Each element must be an ImSession; any other type throws ClassCastException,
					// which ends the save in the catch below.
					for (Object tImSession : aImSessionList) {
						ImSession lImSession = (ImSession)tImSession;
						if (!lImSession.getRemoteAddress().equals("#SMS_SESSION#")) {	//do not save short messages session
							writeImSession(lBufferedWriter, lImSession);
						}
					}
				}
				// No newline follows the file-end tag, because the loader only checks it with
				// startsWith.
				lBufferedWriter.write(TAG_FILE_END);
				
				lBufferedWriter.flush();
				lBufferedWriter.close();
				lFileOutputStream.close();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error writing to history file: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	
	private String getFileName(EFileAction aFileAction) {
		// Shared name, returned unless the per-account setting is on and a primary account exists.
		String lsReturnString = String.format(TMP_FILENAME, "", "");
		if (mMultipleNamingSessions) {
			Account loAccount = mController.getAccountsCtrl().getEvents().getPrimaryAccount();
			if (loAccount != null) {
				String lsTmpFilename = String.format(TMP_FILENAME, "_", loAccount.getUserName());
				// On load, the per-account file is used only if it exists; otherwise the shared
				// name is returned, so history saved before the setting was on still loads.
				if (aFileAction == EFileAction.Load) {						//find file to read
					
					if (fileExists(lsTmpFilename)) {
						lsReturnString = lsTmpFilename;
					}
				} else {
					// On save, the shared file is deleted and writing moves to the per-account
					// file, so the two never coexist after a save with the setting on.
					if (fileExists(lsReturnString)) {
						deleteFile(lsReturnString);
					}
					lsReturnString = lsTmpFilename;
				}
			}
		}
		
		// Every save removes the legacy file, so it can only be loaded before the first save.
		if (aFileAction == EFileAction.Save && fileExists(TMP_FILENAME_OLD)) {
			deleteFile(TMP_FILENAME_OLD);
		}
		
		return lsReturnString;
	}
	
	/**
	 * Builds the path under getFilesDir, the directory openFileInput and openFileOutput use, so
	 * existence checks and deletes act on the files actually opened. Returns null when there is no
	 * context.
	 */
	private String getFilePath(String aFileName) {
		String lsReturnValue = null;
		
		if (mContext != null) {
			lsReturnValue = String.format("%s%s%s", mContext.getFilesDir().getAbsolutePath(), File.separatorChar, aFileName);
		}
		return lsReturnValue;
	}
	
	private boolean fileExists(String aFileName) {
		return new File(getFilePath(aFileName)).exists();
	}
	
	private boolean deleteFile(String aFileName) {
		File loFile = new File(getFilePath(aFileName));
		return loFile.delete();
	}
	
	private String[] parseLine(String aLine) {
		return aLine.split(FIELD_SEPARATOR);
	}
	
	
	/**
	 * Writes nothing and returns false for a null presence; the load then finds no presence line
	 * and leaves the caller's Presence unchanged.
	 */
	private boolean writePresence(BufferedWriter aBufferedWriter, Presence aPresence) {
		Log.d(LOG_TAG, "ImHistory::writePresence()");
		boolean lbReturnValue = true;
		
		if (aPresence != null) {
			try {
				String lsNickname = aPresence.getNickname();
				String lsPresenceNote = aPresence.getRealPresenceNote();
				
				if (TextUtils.isEmpty(lsNickname)) {
					lsNickname = " ";
				}
				if (TextUtils.isEmpty(lsPresenceNote)) {
					lsPresenceNote = " ";
				}
				
				// Status is stored as an ordinal and read back through getPresenceStatus, whose
				// table must follow the declaration order of EPresenceStatus for a round trip.
				String lsPresenceLine = String.format("%s%s%d%s%s%s%s", TAG_PRESENCE, FIELD_SEPARATOR, aPresence.getStatus().ordinal(), FIELD_SEPARATOR, lsNickname, FIELD_SEPARATOR, lsPresenceNote);
				aBufferedWriter.write(lsPresenceLine);
				aBufferedWriter.write(FILE_NEW_LINE);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error writing presence to history file: " + e.getMessage());
				e.printStackTrace();
				lbReturnValue = false;
			}
		} else {
			lbReturnValue = false;
		}
		
		return lbReturnValue;
	}
	
	
	/**
	 * Writes a header line, one line per message, then the end tag. On an exception it returns
	 * false after writing part of the session, and saveImSessionList ignores the result and moves
	 * on to the next session.
	 */
	private boolean writeImSession(BufferedWriter aBufferedWriter, ImSession aImSession) {
		Log.d(LOG_TAG, "ImHistory::writeImSession(), address = " + aImSession.getRemoteAddress() + ", message count = " + aImSession.getAllSessionMessages().size());
		boolean lbReturnValue = true;
		
		try {
			// Field order here sets the indexes loadImSessionList reads, so any change must be
			// made in both places.
			String lsSessionLine = String.format("%s%s%s%s%d%s%s%s%d%s%s%s%s", TAG_SESSION, FIELD_SEPARATOR,
				aImSession.getAccountId(), FIELD_SEPARATOR,
				aImSession.getSessionType().ordinal(), FIELD_SEPARATOR,
				aImSession.getRemoteAddress(), FIELD_SEPARATOR,
				aImSession.getNumberOfUnreadMessages(), FIELD_SEPARATOR,
				aImSession.getSessionId() != null ? aImSession.getSessionId() : " ", FIELD_SEPARATOR,	// .trim() will remove it !
				aImSession.getRemoteName() != null ? aImSession.getRemoteName() : " ");	// .trim() will remove it !
			
			aBufferedWriter.write(lsSessionLine);
			aBufferedWriter.write(FILE_NEW_LINE);
			
			for (InstantMessage lInstantMessage : aImSession.getAllSessionMessages()) {
				IImManager.EImErrorType lImErrorType = IImManager.EImErrorType.eNoError;
				if (lInstantMessage.getErrorType() != null) {
					lImErrorType = lInstantMessage.getErrorType();
				}
				// %tQ writes each date as milliseconds since the epoch, which the loader reads
				// back with Long.parseLong; a null error type is stored as eNoError.
				String lsMessageLine = String.format("%s%s%d%s%s%s%tQ%s%tQ%s%d%s%s", TAG_INSTANT_MESSAGE, FIELD_SEPARATOR,
					lInstantMessage.getMessageType().ordinal(), FIELD_SEPARATOR,
					lInstantMessage.getMessage().replace(FILE_NEW_LINE, LINE_SEPARATOR), FIELD_SEPARATOR,
					lInstantMessage.getMessageDate(), FIELD_SEPARATOR,
					lInstantMessage.getDeliveredDate(), FIELD_SEPARATOR,
					lImErrorType.ordinal(), FIELD_SEPARATOR,
					lInstantMessage.getInstantMessageId() != null ? lInstantMessage.getInstantMessageId() : " ");	// .trim() will remove it !
				
				aBufferedWriter.write(lsMessageLine);
				aBufferedWriter.write(FILE_NEW_LINE);
			}
			
			aBufferedWriter.write(TAG_SESSION_END);
			aBufferedWriter.write(FILE_NEW_LINE);
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error writing to history file: " + e.getMessage());
			e.printStackTrace();
			lbReturnValue = false;
		}
		
		return lbReturnValue;
	}
	
	/**
	 * Compares the stored account id against each account's nickname and returns the first match,
	 * or null if none matches.
	 */
	private Account getAccount(String aAccountId) {
		Log.d(LOG_TAG, "getAccount: " + aAccountId);
		Account loReturnValue = null;
		List<Account> lAccounts = mController.getAccountsCtrl().getEvents().getAccounts();
		
		for(Account tAccountReadOnly : lAccounts) {
			if(tAccountReadOnly.getNickname().equals(aAccountId)) {
				loReturnValue = tAccountReadOnly;
				break;
			}
		}
		
		return loReturnValue;
	}
	
	/**
	 * Only 0 gives eSMS; any other number, or non-numeric text (which keeps the default 1), gives
	 * eIM.
	 */
	private ImSession.ESessionType getSessionType(String aSessionType) {
		ImSession.ESessionType loReturnValue = ImSession.ESessionType.eIM;
		int liSessionType = 1;
		if (TextUtils.isDigitsOnly(aSessionType)) {
			liSessionType = Integer.parseInt(aSessionType);
		}
		if (liSessionType == 0) {
			loReturnValue = ImSession.ESessionType.eSMS;
		}
		
		return loReturnValue;
	}
	
	/**
	 * Any positive value gives Outgoing; 0 and the -1 used for non-numeric text give Incoming.
	 */
	private InstantMessage.EInstantMessageType getInstantMessageType(int aInstantMessageType){
		Log.d(LOG_TAG, "getInstantMessageType: " + aInstantMessageType);
		InstantMessage.EInstantMessageType loReturnValue = InstantMessage.EInstantMessageType.Incoming;
		
		if(aInstantMessageType > 0) {
			loReturnValue = InstantMessage.EInstantMessageType.Outgoing;
		}
		
		return loReturnValue;
	}
	
	/**
	 * Numbers outside 0 to 12, including the -1 used for non-numeric text, give eUnknown.
	 */
	private Presence.EPresenceStatus getPresenceStatus(int aPresenceStatus){
		Log.d(LOG_TAG, "getPresenceStatus: " + aPresenceStatus);
		Presence.EPresenceStatus loReturnValue = Presence.EPresenceStatus.eUnknown;
		
		switch (aPresenceStatus) {
			case 0 : loReturnValue = Presence.EPresenceStatus.eAvailable; break;
			case 1 : loReturnValue = Presence.EPresenceStatus.eAway; break;
			case 2 : loReturnValue = Presence.EPresenceStatus.eBusy; break;				
			case 3 : loReturnValue = Presence.EPresenceStatus.eDoNotDisturb; break;
			case 4 : loReturnValue = Presence.EPresenceStatus.eOnThePhone; break;
			case 5 : loReturnValue = Presence.EPresenceStatus.eAppearOffline; break;
			case 6 : loReturnValue = Presence.EPresenceStatus.eOffline; break;
			case 7 : loReturnValue = Presence.EPresenceStatus.eUnknown; break;
			case 8 : loReturnValue = Presence.EPresenceStatus.eConnected; break;
			case 9 : loReturnValue = Presence.EPresenceStatus.eOutToLunch; break;
			case 10 : loReturnValue = Presence.EPresenceStatus.eBeRightBack; break;
			case 11 : loReturnValue = Presence.EPresenceStatus.eOnVacation; break;
			case 12 : loReturnValue = Presence.EPresenceStatus.eOnHoliday; break;
			default : loReturnValue = Presence.EPresenceStatus.eUnknown; break;
		}
		
		return loReturnValue;
	}
	
	private IImManager.EImErrorType getErrorType(int aErrorType){
		Log.d(LOG_TAG, "getErrorType: " + aErrorType);
		IImManager.EImErrorType loReturnValue = IImManager.EImErrorType.eNoError;
		
		return loReturnValue;
	}
	
	
}
