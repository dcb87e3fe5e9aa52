// Stand-in for the maker's update library, which no registry serves: only what MainActivity uses.
package com.zalnetro.autoupdate;

public interface AutoUpdateListener {
	// The stand-in shows no update dialog, so no button is ever clicked.
	enum DialogButton {}

	void OnDialogClick(DialogButton button);

	void OnAttributeSet(String name, String value);
}
