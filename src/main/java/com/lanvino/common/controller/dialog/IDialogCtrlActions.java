package com.lanvino.common.controller.dialog;

import android.app.Dialog;
import android.view.Menu;

/**
 * The dialog controller's actions: dialogs and context menus shown through it are hidden during an
 * incoming call and shown again after it.
 */
public interface IDialogCtrlActions {
	void show(Dialog aDialog);
	void hide(Dialog aDialog);
	void dismiss(Dialog aDialog);
	void show(Menu aMenu);
	void dismiss(Menu aMenu);
}
