/*
 * Drives a hidden, transparent EditText that captures soft-keyboard input for native code.
 * showTextViewDialog creates or reuses the field on the UI thread, attaches shared listeners, sets
 * preset text, length limit and input type, then requests the keyboard. After each edit the
 * watcher asks native validateTextFieldValue and restores the previous text when it is rejected.
 * Enter, Back, the Done action or loss of focus sends the text to native textFieldValueDidChange,
 * and hideTextDialog then hides the field and keyboard and calls keyboardDidHide.
 */
package com.callalio.puzzlerpg;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.UnsupportedEncodingException;

public class GZEditTextUtils {
	public static String logTag = "GZEditTextUtils";
	
	/**
	 * Single shared instance; getIntance creates it or rebinds it to the current activity.
	 */
	public static GZEditTextUtils mInstance;
	public Main mActivity;
	
	public EditText mEditField = null;
	public EditTextWatcher editTextWatcher = null;
	public FocusChangeListener focusChangeListener = null;
	public KeyListener keyListener = null;
    /**
     * Records the line mode last applied by ApplySingleLine.
     */
    public boolean singleLine = true;

	/**
	 * Encodes with the named charset and decodes with the platform default charset. An unsupported
	 * charset name prints the error and returns "".
	 */
	public String changeCharset(String str, String newCharset)
	{
	    String ret = "";
		try {
			byte[] bs = str.getBytes(newCharset);
		    ret = new String(bs);
		} catch (UnsupportedEncodingException ex1) {
			ex1.printStackTrace();
		}
		return ret;
	}

	public class EditTextWatcher implements TextWatcher {
		
		public EditText editText;
		/**
		 * Snapshot of the field taken before each unignored change, restored when native
		 * validation rejects the new text.
		 */
		public String previousText;
        /**
         * When set, the next change skips both the snapshot and the validation; afterTextChanged
         * clears it.
         */
        public boolean ignoreChange = false;
		
		public EditTextWatcher(EditText text) {
			editText = text;
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {
            if (!ignoreChange) {
                String str = changeCharset(editText.getText().toString(), "UTF-8");
                // On rejection, setText fires this watcher again. Setting the flag first makes
                // that nested pass skip validation and keep previousText, so the revert does not
                // loop.
                if (!validateTextFieldValue(str)) {
                    ignoreNextChange();
                    editText.setText(previousText);
                }
            }
            // Cleared on every pass so that only one change is ever skipped.
            ignoreChange = false;
	    }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
            if (ignoreChange) {
                return;
            }
            previousText = editText.getText().toString();
		}

        public void ignoreNextChange() {
            ignoreChange = true;
        }

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	}
	
	public class KeyListener implements OnKeyListener {
		
		public EditText editText;
		
		public KeyListener(EditText editText) {
			this.editText = editText;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
	        // Enter or Back on key down commits the text to native code and hides the field.
	        // Returning true consumes the key, so Back does not reach the activity. The focus
	        // listener is detached first so the focus the hide takes commits nothing again; the
	        // next showTextViewDialog attaches it again.
	        if (event.getAction() == KeyEvent.ACTION_DOWN) {
	            if ((keyCode == KeyEvent.KEYCODE_ENTER)
	                || (keyCode == KeyEvent.KEYCODE_BACK)) {
	                editText.setOnFocusChangeListener(null);
	                textFieldValueDidChange(editText.getText().toString());
	                hideTextDialog();
	                return true;
	            }
	        }
			return false;
		}
		
	}
	
	/**
	 * Losing focus commits the text, converted through changeCharset, and hides the field.
	 */
	public class FocusChangeListener implements OnFocusChangeListener {
		public EditText editText;
		
		public FocusChangeListener(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
                String str = changeCharset(editText.getText().toString(), "UTF-8");
                textFieldValueDidChange(str);
	            hideTextDialog();
			}
		}
		
	}
	
    /**
     * Single-line mode gives one horizontally scrolling line. Otherwise the field wraps within
     * exactly three lines.
     */
    private void ApplySingleLine(boolean isSingleLine)
    {
        singleLine = isSingleLine;
        if (isSingleLine) {
            mEditField.setLines(1);
            mEditField.setHorizontallyScrolling(true);
        } else {
            mEditField.setLines(3);
            mEditField.setMaxLines(3);
            mEditField.setHorizontallyScrolling(false);
        }
    }

    private GZEditTextUtils (Main activity) {
    	mActivity = activity;
    }
    
    /**
     * The instance survives activity recreation; each call points it at the latest activity so the
     * UI-thread posts use a live one.
     */
    public static GZEditTextUtils getIntance(Main mainActivity) {
    	if (mInstance == null) {
    		mInstance = new GZEditTextUtils(mainActivity);
    	}
    	else {
    		mInstance.mActivity = mainActivity;
    	}
    	
    	return mInstance;
    }
	
    // C++ call when text changed
	public native void textFieldValueDidChange(String text);
	/**
	 * A false result rejects the edit, and the watcher restores previousText.
	 */
	public native boolean validateTextFieldValue(String text);
	public native void keyboardDidShow();
	public native void keyboardDidHide();
	
	/**
	 * Runs on the UI thread and looks the field up by id, so it does nothing if the field was
	 * never created.
	 */
	public void hideTextDialog() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
            public void run() {
				EditText editText = mActivity.findViewById(R.id.textField);
				if (editText != null) {
					// Making the field unfocusable and GONE undoes what showTextViewDialog
					// enabled. The next show call turns both back on.
					editText.setFocusable(false);
					editText.setFocusableInTouchMode(false);
					editText.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			        keyboardDidHide();
                    mActivity.updateFullscreenStatus(true);
				}
			}
		});
	}
	
	/**
	 * frame must hold at least four ints; frame[2] and frame[3] are the width and height used only
	 * when the field is first created.
	 */
	public void showTextViewDialog(final String presetText, final String strFont, final String fontName, final int[] frame, final int keyboardType, final int maxLen) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mEditField = mActivity.findViewById(R.id.textField);
				if (mEditField == null) {
					Log.e(logTag, "Textfield Create");
		        	mEditField = new EditText(mActivity);
                    mEditField.setId(R.id.textField);
		        	// Layout size is set only at creation, so later calls with a different frame
		        	// do not resize an existing field.
		        	mEditField.setLayoutParams(new FrameLayout.LayoutParams(frame[2], frame[3], Gravity.NO_GRAVITY));
		        	mEditField.setBackgroundColor(Color.TRANSPARENT);
                    // Every colour is transparent, so the field itself shows no text, hint or
                    // highlight.
                    mEditField.setTextColor(Color.TRANSPARENT);
                    mEditField.setLinkTextColor(Color.TRANSPARENT);
                    mEditField.setHighlightColor(Color.TRANSPARENT);
                    mEditField.setHintTextColor(Color.TRANSPARENT);
		            mEditField.setCursorVisible(false);
		        	final ViewGroup layout = mActivity.findViewById(R.id.root);
		        	layout.addView(mEditField);
		        }
		        else {
		        	// This reuse branch restores the focusability and visibility that
		        	// hideTextDialog removed.
		        	mEditField.setFocusable(true);
		        	mEditField.setFocusableInTouchMode(true);
		        	mEditField.setVisibility(View.VISIBLE);
		        }
		        
                InputFilter[] textfilters = new InputFilter[1];
                // The filter list is replaced on each call, so only the current maxLen applies.
                // Any preset text longer than maxLen is cut by it.
                textfilters[0] = new InputFilter.LengthFilter(maxLen);
                mEditField.setFilters(textfilters);

                if (editTextWatcher != null) {
                      // The watcher is removed before being added again so it is never registered
                      // twice on the same field.
                      mEditField.removeTextChangedListener(editTextWatcher);
                }
                else {
                	editTextWatcher = new EditTextWatcher(mEditField);
                }
                editTextWatcher.editText = mEditField;
                mEditField.addTextChangedListener(editTextWatcher);
                
                if (focusChangeListener == null) {
                	focusChangeListener = new FocusChangeListener(mEditField);
                }
                focusChangeListener.editText = mEditField;
                
                // The watcher, focus and key listeners are created once and are pointed at the
                // current field, which is a new view once the activity has been recreated.
                if (focusChangeListener != mEditField.getOnFocusChangeListener()) {
                	mEditField.setOnFocusChangeListener(focusChangeListener);
                }
	            
                if (keyListener == null) {
                	keyListener = new KeyListener(mEditField);
                }
                keyListener.editText = mEditField;
            	// setOnKeyListener replaces any earlier key listener, and the editor-action
            	// listener below is likewise replaced on every call.
            	mEditField.setOnKeyListener(keyListener);

	            mEditField.setOnEditorActionListener(new OnEditorActionListener() {

	                public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
	                    // Masking removes the flag bits so only the action id is compared.
	                    switch (actionId & EditorInfo.IME_MASK_ACTION) {
	                        case EditorInfo.IME_ACTION_DONE:
	                            // hide and remove the dialog, with the focus listener detached
	                            // as in KeyListener
	                            v.setOnFocusChangeListener(null);
	                            textFieldValueDidChange(v.getText().toString());
	                            hideTextDialog();
	                            return true;
	                    }
	                    return false;
	                }
	            });

                mEditField.setCursorVisible(true);
                // Non-empty preset text bypasses validation through the ignore flag. Empty or null
                // text goes through the watcher, and setText(null) leaves the field empty.
                if (presetText != null && presetText.length() > 0) {
                    String str = changeCharset(presetText, "UTF-8");
                    editTextWatcher.ignoreNextChange();
                    mEditField.setText(str);
                }
                else {
                    mEditField.setText(presetText);
                }
                // Places the cursor after the last character.
                mEditField.setSelection(mEditField.length());

                int textInputType = InputType.TYPE_CLASS_PHONE;
                boolean enableSingleLine = false;
                // Cases 2 and 5 give the same flags. Only the default case is multi-line.
                switch (keyboardType) {
                    case 2: {
                        textInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                        enableSingleLine = true;
                        break;
                    }
                    case 4: {
                        textInputType = InputType.TYPE_CLASS_NUMBER;
                        enableSingleLine = true;
                        break;
                    }
                    case 3: {
                        textInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                        enableSingleLine = true;
                        break;
                    }
                    case 5: {
                        textInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                        enableSingleLine = true;
                        break;
                    }
                    case 7: {
                        textInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                        enableSingleLine = true;
                        break;
                    }
                    case 8: {
                        textInputType =  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                        enableSingleLine = true;
                        break;
                    }
                    case 9: {
                        textInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                        enableSingleLine = true;
                        break;
                    }
                    case 6: {
                        textInputType =  InputType.TYPE_CLASS_PHONE;
                        enableSingleLine = true;
                        break;
                    }
                    // Covers any value not listed above. Only this branch sets the Done IME
                    // option, and the setting stays on the reused field for later calls. The raw
                    // type set here is replaced by setInputType below.
                    default : {
                        mEditField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        mEditField.setRawInputType(InputType.TYPE_CLASS_TEXT);
                        enableSingleLine = false;
                        textInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                    }
                };

                // setInputType can reset the line settings, so ApplySingleLine is called after it
                // to have the final say on lines and scrolling.
                mEditField.setInputType(textInputType);
                mEditField.requestFocus();
                ApplySingleLine(enableSingleLine);

                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // SHOW_IMPLICIT asks for the keyboard without forcing it. The null check skips
                    // the request when the service is unavailable.
                    imm.showSoftInput(mEditField, InputMethodManager.SHOW_IMPLICIT);
                }
			}
		});
	}
}
