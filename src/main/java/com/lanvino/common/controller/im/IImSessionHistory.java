/*
 * Contract for saving an array of IM sessions and loading them into a string-keyed table, each
 * alongside a Presence model.
 */
package com.lanvino.common.controller.im;

import com.lanvino.common.controller.presence.Presence;

import java.util.Hashtable;

public interface IImSessionHistory
{
    public static enum EFileAction
    {
        Save,
        Load }

    public void saveImSessionList( Object[] aListOfSessions, Presence aPresModel );
    
    public void loadImSessionList( Hashtable<String, ImSession> aListOfSessions, Presence aPresModel );
    
} // ~IImSessionHistory
