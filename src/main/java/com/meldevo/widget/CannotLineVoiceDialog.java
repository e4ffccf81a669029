/*
 * Builds a dialog that explains why voice cannot be started. It shows the required level and
 * registration days from the SDK's game data and marks each of two conditions with a yes or no
 * icon. The Builder collects the positive button text and listener and the two condition flags
 * from setReason. create() then inflates the layout and fills it from those fields and from the
 * GCSDK singleton. Only one button is wired, and it closes the dialog before reporting
 * BUTTON_POSITIVE.
 */
package com.meldevo.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.GCSDK;
import com.meldevo.util.ResUtil;

import ilongyuan.gamechat.mwdl.R;

public class CannotLineVoiceDialog extends Dialog {
	
  	public CannotLineVoiceDialog(Context context) {
    	super(context);
  	}

  	public CannotLineVoiceDialog(Context context, int theme) {
    	super(context, theme);
  	}



  	/**
   	* Helper class for creating a custom dialog
   	*/
  	public static class Builder {

    	private Context context;
    	private String title;
    	private String message;
	   	private String positiveButtonText;
	   	private String negativeButtonText;
	  	/**
	  	 * These two flags come from setReason, and each one picks the yes or no icon for its
	  	 * condition row. Both default to false, which shows the no icon.
	  	 */
	  	private boolean isReachTen;
	  	private boolean isRegisterSeven;
	  	
	   	private DialogInterface.OnClickListener positiveButtonClickListener;
	

	    private View contentView;

    	public Builder(Context context) {
      		this.context = context;
    	}



    	/**
     	* Set the positive button resource and it's listener
     	* @param positiveButtonText
     	* @return
     	*/
    	public Builder setPositiveButton(int positiveButtonText,
		  DialogInterface.OnClickListener listener) {
      		// Resolves the text once, here, through the builder's context, and expects a plain
      		// String back.
      		this.positiveButtonText = (String)context.getText(positiveButtonText);
      		this.positiveButtonClickListener = listener;
      		return this;
    	}

    	/**
     	* Set the positive button text and it's listener
     	* @param positiveButtonText
     	* @return
     	*/
    	public Builder setPositiveButton(String positiveButtonText,
    	  DialogInterface.OnClickListener listener) {
    		this.positiveButtonText = positiveButtonText;
    		this.positiveButtonClickListener = listener;
    		return this;
    	}

    	/**
    	 * The first flag drives the first reason icon and the second flag drives the second; call
    	 * this before create().
    	 */
    	public Builder setReason(boolean isReachTen,
    			  boolean isRegisterSeven) {
    		this.isReachTen = isReachTen;
    		this.isRegisterSeven = isRegisterSeven;
    		return this;
    	}
    	

    	/**
    	 * Returns a new dialog on each call. The GCSDK instance and its game data must already
    	 * exist, because their values are read here.
    	 */
    	public CannotLineVoiceDialog create() {
     		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      		// instantiate the dialog with the custom Theme
      		final CannotLineVoiceDialog dialog = new CannotLineVoiceDialog(context, R.style.Dialog);
      		View layout = inflater.inflate(ResUtil.getLayoutId(context,"dialog_cannot_startvoice"), null);
      		dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

     		// set the dialog title
      		if(title != null && !title.isEmpty()){
				((TextView) layout.findViewById(R.id.title)).setText(title);
			}
      		// the positive button shows the text given to setPositiveButton, dismisses the
      		// dialog and then calls that listener, if any
      		Button positiveButton = (Button) layout.findViewById(ResUtil.getId(context,"positiveButton"));
      		// Null or empty text leaves the button label that the layout defines.
      		if (positiveButtonText != null && !positiveButtonText.isEmpty()) {
      			positiveButton.setText(positiveButtonText);
      		}
      		positiveButton.setOnClickListener(new View.OnClickListener() {
         		public void onClick(View v) {
    				// Dismissal comes first, so the listener runs while the dialog is already
    				// closing; it receives the dialog and BUTTON_POSITIVE.
    				dialog.dismiss();
    				if (positiveButtonClickListener != null) {
    					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    				}
         		}
     		});

          TextView tvLevel= (TextView) layout.findViewById(ResUtil.getId(context,"tv_dialog_cannotvoice_limit_level"));
          // The numbers are turned into text by concatenating an empty string; setText with an int
          // would treat them as resource ids instead.
          tvLevel.setText(GCSDK.getInstance().mGameDataModel.getLimitLevel()+"");

          TextView tvDays= (TextView) layout.findViewById(ResUtil.getId(context,"tv_dialog_cannotvoice_limit_days"));
          tvDays.setText(GCSDK.getInstance().mGameDataModel.getLimitRegisterDays()+"");

         ImageView ivReason1= (ImageView) layout.findViewById(ResUtil.getId(context,"iv_dialog_cannotvoice_reason1"));
         // True shows the yes drawable and false shows the no drawable; both are looked up by
         // name.
         ivReason1.setImageResource(isReachTen ? ResUtil.getDrawableId(context,"ilong_chat_yes"):ResUtil.getDrawableId(context,"ilong_chat_no"));

         ImageView ivReason2= (ImageView) layout.findViewById(ResUtil.getId(context,"iv_dialog_cannotvoice_reason2"));
         ivReason2.setImageResource(isRegisterSeven ? ResUtil.getDrawableId(context,"ilong_chat_yes"):ResUtil.getDrawableId(context,"ilong_chat_no"));

      		// Makes the inflated layout the dialog's content just before the dialog is returned.
      		dialog.setContentView(layout);
      		return dialog;
   		 }
  	}
}
