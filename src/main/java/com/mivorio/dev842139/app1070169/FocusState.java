package com.mivorio.dev842139.app1070169;

/** Whether AudioService holds audio focus. */
enum FocusState {
	FOCUSED,
	NO_FOCUS
}
