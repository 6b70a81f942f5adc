/*
 * An EditTextPreference that passes its stored text through ByteCodec.decode and then
 * AppUtils.decryptToString when read, and through AppUtils.decodeFromString and then
 * ByteCodec.encode when a write follows a read.
 */
package com.evvera.android.utils;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import app.audio.ByteCodec;

import java.util.logging.Logger;

/**
 * EditTextPreference Decrypts on getText / Encrypts on setText.
 */
public class ObfuscatedEditTextPreference extends EditTextPreference
{
	private final static Logger logger = Logger.getLogger(ObfuscatedEditTextPreference.class.getName());

	/**
	 * Set only by a successful getText and cleared by the next setText, so a write without a prior
	 * successful read stores the text unchanged.
	 */
	boolean encryptOnSet = false;

	public ObfuscatedEditTextPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public String getText()
	{
		try {
			String ret = AppUtils.decryptToString(ByteCodec.decode(super.getText()));
			encryptOnSet = true;
			return ret;
		} catch (Throwable t) {
			// On any failure the error is logged and the caller gets an empty string.
			logger.warning(t.toString());
			return "";
		}
	}

	@Override
	public void setText(String text)
	{
		if (encryptOnSet) {
			text = ByteCodec.encode(AppUtils.decodeFromString(text));
			encryptOnSet = false;
		}
		super.setText(text);
	}

}
