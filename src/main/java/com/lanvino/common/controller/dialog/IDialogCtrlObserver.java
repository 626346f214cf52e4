package com.lanvino.common.controller.dialog;

import com.lanvino.common.uicf.IRealCtrlObserver;

/** Observer of the dialog controller. */
public interface IDialogCtrlObserver extends IRealCtrlObserver {
}
