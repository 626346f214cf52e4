package com.lanvino.voip.uicontroller.im;

import com.lanvino.common.uicf.IUICtrlObserver;

/** Observer of the IM UI controller. */
public interface IImUiCtrlObserver extends IUICtrlObserver {
}
