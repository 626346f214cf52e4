/*
 * Bridges the provisioning controller and the UI layer. Login, logout and state queries are
 * forwarded straight to the provisioning controller. This class also observes that controller.
 * When the login state changes, it updates its own UI state and re-notifies its observers. When an
 * error arrives, it first attaches a localized message and then notifies them. At construction it
 * picks a DMS or CCS GUI key map from the provisioning server type setting and hands that map to
 * the provisioning controller.
 */
package com.lanvino.voip.uicontroller.provisioning;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.ccs.ProvisioningUiCcsMap;
import com.lanvino.voip.uicontroller.provisioning.dms.ProvisioningUiDmsMap;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.kerio.voip.R;

public class ProvisioningUiCtrl extends SpecUICtrl<IProvisioningUiCtrlObserver,
														IProvisioningUiCtrlActions, 
														IProvisioningUiCtrlActions.EProvisioningUiState> 
														implements IProvisioningUiCtrlActions,
																										IUIBaseType.Provisioning,
																										IProvisioningCtrlObserver {

	/**
	 * Provisioning controller actions; every public operation delegates to it.
	 */
	private IProvisioningCtrlActions mProvCtrl;
	private IUIController mUiController;
	private IRealCtrlBase<IControllerObserver, IController> mController;
	private ProvisioningUiMap mProvUiMap;
	
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private ILicenseUiCtrlActions mLicenseUiCtrl;
	
	/**
	 * The only server type value that selects the DMS key map; any other value falls back to CCS.
	 */
	private final static String PROVISIONING_TYPE_DMS = "dms";

	/**
	 * Attaches this object as an observer of the provisioning controller. That registration stays
	 * in place until onUiCtrlShutDown detaches it.
	 */
	public ProvisioningUiCtrl(IUIController aUiCtrl, IRealCtrlBase<IControllerObserver, IController> aCtrl) {
		mController = aCtrl;
		mUiController = aUiCtrl;
		mProvCtrl = aCtrl.getEvents().getProvisioningCtrl().getEvents();
		mSettingsUiCtrl = aUiCtrl.getSettingsUICBase().getUICtrlEvents();
		mLicenseUiCtrl = aUiCtrl.getLicenseUICBase().getUICtrlEvents();
		aCtrl.getEvents().getProvisioningCtrl().getObservable().attachObserver(this);

		String provType = mSettingsUiCtrl.getStr(ESetting.ProvisioningServerType);
		// The isEmpty check keeps a null setting from reaching equals. An unset, empty or
		// non-"dms" value, such as "ccs", takes the else branch.
		if(!TextUtils.isEmpty(provType) && provType.equals(PROVISIONING_TYPE_DMS)) {
			mProvUiMap = new ProvisioningUiDmsMap(mSettingsUiCtrl.getGuiKeyMap());
		} else {
			mProvUiMap = new ProvisioningUiCcsMap(mSettingsUiCtrl.getGuiKeyMap());
		}
		// The provisioning controller receives the chosen map's contents, so the server type is
		// fixed for this instance's lifetime.
		mProvCtrl.initializeGuiKeyMap(mProvUiMap.getMap());
	}
	
	@Override
	public IProvisioningUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		// This controller supplies no parameters.
		return null;
	}


	@Override
	public void onUiCtrlShutDown() {
		// Detaches from the same provisioning controller observable that the constructor attached
		// to, so no further events arrive after shutdown.
		mController.getEvents().getProvisioningCtrl().getObservable().detachObserver(this);		
		mUiController = null;
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver,?> aRealCtrl) {}

	@Override
	public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver,?> aRealCtrl) {}

	
	@Override
	public void logIn(String aPUsername, String aPPassword, String aPServer, boolean aPRememberLoginData) {
		mProvCtrl.logIn(aPUsername, aPPassword, aPServer, aPRememberLoginData);
	}

	@Override
	public void logOut() {
		mProvCtrl.logOut();
	}

	@Override
	public EProvisioningLoginState getLoginState() {
		return mProvCtrl.getLoginState();
	}
	
	///////////////////////////////////////
	//Interface events coming from provCtrl
	///////////////////////////////////////
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState aLoginState) {
        // Each known login state sets mState. The default branch leaves mState unchanged, yet
        // observers are still notified below.
        switch(aLoginState) {
        case LoggedOut:
            mState = IProvisioningUiCtrlActions.EProvisioningUiState.eLoggedOut;
            break;
        case TryingToLogin:
            mState = IProvisioningUiCtrlActions.EProvisioningUiState.eTryingToLogin;
            break;
        case LoggedIn:
            mState = IProvisioningUiCtrlActions.EProvisioningUiState.eLoggedIn;
            break;
        default:
        	break;
        }
		// Observers receive the controller's raw login state, not the UI state enum.
		fireOnProvisioningLoginStateChanged(aLoginState);		
	}

	@Override
	public void onProvisioningError(ProvisioningError aProvError) {
		// Fills in the error message before observers see the error. Error codes with no case keep
		// whatever message they already carried. Both UnableToRetreiveProvData and
		// ErrorParsingProvResponse show the same text.
		switch (aProvError.getError()) {
		case ErrorContactingProvServer:
			aProvError.setErrorMsg(LocalString.getStr(R.string.tErrorContactingProvServer));
			break;
		case UnableToRetreiveProvData:
			aProvError.setErrorMsg(LocalString.getStr(R.string.tUnableToRetreiveData));
			break;
		case ErrorParsingProvResponse:
			aProvError.setErrorMsg(LocalString.getStr(R.string.tUnableToRetreiveData));
			break;
		case Unauthorized:
			aProvError.setErrorMsg(LocalString.getStr(R.string.tProvUnauthorized));
			break;
		case LicenseVerificationError:
			// For license errors the details object is cast to ELicenseVerificationError. Any
			// other type there would throw ClassCastException, and a null would leave a null
			// licError.
			ELicenseVerificationError licError = (ELicenseVerificationError) aProvError.getMoreDetails();
			aProvError.setErrorMsg(mLicenseUiCtrl.getLicenseVerificationErrorMessage(licError));
			break;
		case RequiredFieldMissing:
			aProvError.setErrorMsg(LocalString.getStr(R.string.tProvRequiredFieldMissing));
			break;
		}
		fireOnProvisioningError(aProvError);
	}
	
	/**
	 * Wraps the callback in a notification action that SpecUICtrl's notifyObserver runs for
	 * observers. The parameter is final so the anonymous class can capture it.
	 */
	private void fireOnProvisioningLoginStateChanged(final EProvisioningLoginState loginState) {
		notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {
			
			@Override
			public void execute(IProvisioningUiCtrlObserver a_observer) {
				a_observer.onProvisioningLoginStateChanged(loginState);
			}
		});		
	}
	
	/**
	 * Same pattern as the login-state helper. The error object passed along has already had its
	 * message set by onProvisioningError.
	 */
	private void fireOnProvisioningError(final ProvisioningError error) {
		notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {
			
			@Override
			public void execute(IProvisioningUiCtrlObserver a_observer) {
				a_observer.onProvisioningError(error);
			}
		});		
	}

}
