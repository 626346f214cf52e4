package com.lanvino.common.controller.dialog;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the dialog controller; it adds nothing to the real controller callbacks.
 */
public interface IDialogCtrlObserver extends IRealCtrlObserver {
}
