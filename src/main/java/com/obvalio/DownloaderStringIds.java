package com.obvalio;

/**
 * The launcher's download dialog strings.
 */
class DownloaderStringIds {

	static final int text_paused_cellular = R.string.text_paused_cellular;
	static final int text_button_resume_cellular = R.string.text_button_resume_cellular;
	static final int text_button_wifi_settings = R.string.text_button_wifi_settings;
	static final int text_close = R.string.text_close;
	static final int text_button_yes = R.string.text_button_yes;
	static final int text_button_no = R.string.text_button_no;
	static final int text_button_cancel = R.string.text_button_cancel;

}
