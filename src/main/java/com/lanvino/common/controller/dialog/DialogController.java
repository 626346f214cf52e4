/*
 * Tracks the dialogs and context menus the app shows so that a phone event can hide them and later
 * bring them back. The constructor registers this instance as a phone-state observer, and shutDown
 * detaches it. Dialogs join the list through show(Dialog) and leave through dismiss(Dialog) or
 * their dismiss listener. Menus are tracked only through show(Menu) and dismiss(Menu). On an
 * incoming VoIP call, showing dialogs are hidden and menus are closed; when the call ends, every
 * listed dialog is shown again.
 */
package com.lanvino.common.controller.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 * Controller for coordinating active dialogs - if phone activity started, need to hide all active
 * dialogs and restore them after phone activity ended
 */
public class DialogController extends RCtrlBase<IDialogCtrlObserver, IDialogCtrlActions>
                              implements IDialogCtrlActions, IPhoneCtrlObserver, DialogInterface.OnDismissListener
{  
    /** List of all active dialogs */
    private List<Dialog> _listOfActiveDialogs;
    /**
     * Context menus reported through show(Menu); they are closed on an incoming VoIP call but are
     * not reopened afterwards.
     */
    private List<Menu> _listOfActiveMenus;
    private Controller mController;
    
    public DialogController( Controller aController)
    {
        mController = aController;
        // Subscribes to phone state changes. The matching detach is in shutDown, so
        // OnPhoneStateChanged keeps reaching this instance until shutDown is called.
        mController.getPhoneCtrl().getObservable().attachObserver( this );
        _listOfActiveDialogs = new ArrayList<Dialog>();
        _listOfActiveMenus = new ArrayList<Menu>();
    }
    
    @Override
    public void shutDown() throws Throwable
    {
        Log.d( "DialogController", "shutdown()" );
        mController.getPhoneCtrl().getObservable().detachObserver( this );
    }
    
    @Override
    public IDialogCtrlActions getEvents()
    {
        return this;
    }

    @Override
    public void onRCShuttingDown( IRealCtrlBase<? extends IRealCtrlObserver, ?> aRCtrl )
    {
    }
    
    /** Add active dialog to list */
    private void add( Dialog aDialog )
    {
        // The contains check keeps each dialog listed once. This also lets the call-end loop call
        // show() on listed dialogs without growing the list it iterates.
        if( !_listOfActiveDialogs.contains( aDialog ) )
        {
            _listOfActiveDialogs.add( aDialog );
            // Routes dismissals made directly on the dialog to onDismiss, so the entry is dropped
            // from the list.
            aDialog.setOnDismissListener( this );
        }
    }
    
    /** Remove active dialog from list */
    private void remove( Dialog aDialog )
    {
        Iterator<Dialog> iter = _listOfActiveDialogs.iterator();
        while( iter.hasNext() )
        {
            // Matches by equals and stops at the first hit, since add() never stores a duplicate.
            if( iter.next().equals( aDialog ) )
            {
                iter.remove();
                break;
            }
        }
    }
    
    /** Add active context menu to list */
    private void add( Menu aMenu )
    {
        if( !_listOfActiveMenus.contains( aMenu ) )
        {
            _listOfActiveMenus.add( aMenu );
        }
    }
    
    /** Remove active context menu from list */
    private void remove( Menu aMenu )
    {
        Iterator<Menu> iter = _listOfActiveMenus.iterator();
        while( iter.hasNext() )
        {
            if( iter.next().equals( aMenu ) )
            {
                iter.remove();
                break;
            }
        }
    }
    
    @Override
    public void show( Dialog aDialog )
    {
        // The dialog is shown first and then listed; a dialog that is already listed is shown
        // again without a second entry.
        aDialog.show();
        add( aDialog );
    }

    @Override
    public void hide( Dialog aDialog )
    {
        // The dialog stays in the list, which is what lets the call-end branch show it again.
        aDialog.hide();
    }
    
    @Override
    public void show( Menu aMenu )
    {
        add( aMenu );
        // nothing to do from here, this was just for catching events regarding context menu (dismiss, etc.)
    }
    
    @Override
    public void dismiss( Menu aMenu )
    {
        remove( aMenu );
        // nothing to do from here, this was just for catching events regarding context menu (dismiss, etc.)
    }

    @Override
    public void dismiss( Dialog aDialog )
    {
        // Dismissing through this method or through the listener both end in remove(), so the
        // entry disappears either way.
        aDialog.dismiss();
        remove( aDialog );
    }

    @Override
    public void onDismiss( DialogInterface dialog )
    {
        // Finds the list entry equal to the dismissed dialog and passes it to dismiss(Dialog),
        // which takes it off the list; a dialog that is not listed is ignored.
        Iterator<Dialog> iter = _listOfActiveDialogs.iterator();
        while( iter.hasNext() )
        {
            Dialog d = iter.next();
            if( d.equals( dialog ) )
            {
                dismiss( d );
                break;
            }
        }
    }

    /** Hide all dialogs, if there are some active ones and user wants to use phone call. After the call
     *  all those dialogs hidden above are restored */
    @Override
    public void OnPhoneStateChanged( IPhoneCtrlEvents.EPhoneState aNewPhoneState )
    {        
        if( aNewPhoneState == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall )
        {
            // For example, if A is showing and B is not, A is hidden and kept while B is removed,
            // so at call end only A is shown again.
            Iterator<Dialog> iter = _listOfActiveDialogs.iterator();
            while( iter.hasNext() )
            {
                Dialog d = iter.next();
                if( d.isShowing() )
                {
                    hide( d );
                }
                else
                {
                    iter.remove();
                }
            }
            
            Iterator<Menu> iterMenu = _listOfActiveMenus.iterator();
            while( iterMenu.hasNext() )
            {
                Menu m = iterMenu.next();
                // Menus are closed but stay listed; nothing in the call-end branch reopens them.
                m.close();
            }
        }
        else if( aNewPhoneState == IPhoneCtrlEvents.EPhoneState.eCallEnded )
        {
            // show() calls add(), but add() skips dialogs already present, so the list is not
            // modified during this loop.
            for( Dialog d : _listOfActiveDialogs )
            {
                show( d );
            }
        }
    }

    @Override
    public void OnDisplayMessage( String aMessage )
    {
    }

    @Override
    public void OnCallVideoStateChanged( CallData aCallData )
    {
    }

    @Override
    public void OnPktLossInfo( int aLossRatio )
    {
    }
    
    @Override
    public void OnPoorNetworkQuality( boolean aPoor )
    {
    }
    
    @Override
    public void OnNewCommLog( ICommLog aCommLog )
    {
    }
    
    @Override
    public void OnGoodQualityProven(){
    }
    
    @Override
    public void onNoAudioFix( CallData arCall, INetworkCtrlObserver.EConnType aConnType ){
    }

    @Override
    public void OnPowerManagerActivate()
    {
    }

    @Override
    public void OnPowerManagerDeactivate()
    {
    }

    @Override
    public void OnKeyguardEnable()
    {
    }

    @Override
    public void OnKeyguardDisable()
    {
    }

	@Override
	public void OnSwitchToPhoneUIState() {
	}

	@Override
	public void OnManualHandoff(boolean toCellular) {
	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean isConnected) {
	}
	
    @Override
    public void OnMissedCall()
    {        
    }
}
