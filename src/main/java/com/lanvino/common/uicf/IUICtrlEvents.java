package com.lanvino.common.uicf;

/** Marker type of the UI controller framework. */
public interface IUICtrlEvents {
}
