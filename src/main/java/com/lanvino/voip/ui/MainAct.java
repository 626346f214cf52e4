package com.lanvino.voip.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.kerio.voip.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

/**
 * The start: creates the one Controller and the one UIController of the process on its first
 * onCreate, and shows the status-bar message.
 */
public class MainAct extends Activity implements IStBarUICtrlObserver {
	private static Controller sController;
	private static UIController sUIController;

	private TextView mStatusMessage;

	/** The Controller of this process, null before the first MainAct is created. */
	public static Controller getController() {
		return sController;
	}

	/** The UIController of this process, null before the first MainAct is created. */
	public static UIController getUIController() {
		return sUIController;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One Controller per application: a new application object (a new process) gets its own.
		if (sController == null || sController.getContext() != getApplicationContext()) {
			sController = new Controller(getApplicationContext());
			sUIController = new UIController(sController);
		}
		setContentView(R.layout.main);
		mStatusMessage = (TextView) findViewById(R.id.statusMessage);
		mStatusMessage.setText((String) sUIController.getStatusBarUICBase().getParams()[0]);
		sUIController.getStatusBarUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected void onDestroy() {
		sUIController.getStatusBarUICBase().getObservable().detachObserver(this);
		// Finished for good: the program goes down, and the next MainAct starts it anew.
		if (isFinishing()) {
			sUIController.shutDown();
			sController = null;
			sUIController = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBarStatusMessageChanged(final String aMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mStatusMessage.setText(aMessage);
			}
		});
	}

	@Override
	public void onBarStatusIconChanged(int aIconResId) {
	}

	@Override
	public void onBarStatusPresenceChanged(String aPresence) {
	}

	@Override
	public void onNewStatusMessage(StatusMessage aMessage) {
		onBarStatusMessageChanged(aMessage.getMessage());
	}
}
