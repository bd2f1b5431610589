/*
 * Edits two values in MainActivity.themeData: textSize, shown as an icon size in dp on a seek bar,
 * and visible, a checkbox that also enables the seek bar. The seek bar stages its value in the
 * static iconSize. Done then starts a worker thread that copies the staged values into themeData,
 * pops the back stack and signals a PausableHandler: message 2 updates the progress text, 0
 * dismisses the dialog, and 1 shows the error. Cancel leaves themeData unchanged.
 */
package com.torbera.vivothemeeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class IconSizeFragment extends Fragment{	
	ProgressDialog progressDialog;
	Context context;
	/**
	 * Static, so all instances share it; each onCreateView seeds it from themeData.textSize.
	 */
	static int iconSize;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	context = getContext();
    	LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.fragment_icons_extras, container, false);
		
		((MainActivity)getActivity()).setToolbarTitle(context.getString(R.string.extras));
		
    	final SeekBar seekBar = (SeekBar)layout.findViewById(R.id.seek_icon_size);
    	final TextView sizeText = (TextView)layout.findViewById(R.id.text_icon_size);
    	Button doneButton = (Button)layout.findViewById(R.id.doneButton);
    	Button cancelButton = (Button)layout.findViewById(R.id.cancelButton);
    	final CheckBox extrasCheckBox = (CheckBox)layout.findViewById(R.id.chkEditIconsExtras);
    	
    	// Seeds the staged size; setProgress at the end moves the bar after the listener is
    	// attached, so a change fires onProgressChanged and fills the label.
    	iconSize = MainActivity.themeData.textSize;
    	
    	extrasCheckBox.setChecked(MainActivity.themeData.visible);
    	// The seek bar is usable only while the checkbox is checked.
    	seekBar.setEnabled(MainActivity.themeData.visible);
    	
    	extrasCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only enables or disables the bar; themeData.visible is written when Done is
				// pressed.
				seekBar.setEnabled(isChecked);
			}
		});
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The staged size follows every step in onProgressChanged, keys included, and is
				// taken once more when a drag ends.
				iconSize = seekBar.getProgress();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is ignored, so the closing setProgress call also stages its value.
				iconSize = progress;
				// For example, progress 48 shows "48dp".
				sizeText.setText(String.valueOf(progress) + "dp");
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// iconSize may keep an unsaved value, but the next onCreateView seeds it again
				// from themeData.
				getFragmentManager().popBackStack();								
			}
		});
		
		
		doneButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Message codes: 0 is success, 1 is failure with a stack-trace string, and 2 is a
				// progress note appended to the wait text.
				handler = new PausableHandler() {				
					@Override
					protected void processMessage(Message msg) {
						switch(msg.what) {
			            case 0: {
			                progressDialog.dismiss();
			                break;
			            }
			            case 1: {
			            	progressDialog.dismiss();
			                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			        		builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)
			        	        .setCancelable(false)
			        	        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			        	            public void onClick(DialogInterface dialog, final int id) {
			        	            }
			        	        });
			        		builder.create().show();
			                break;
			            }
			            case 2: {
			            	progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
			            	break;
			            }
			        }
					}
				};
				
				// Shown before the thread starts, so every message finds a dialog to update or
				// dismiss.
				progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);				
				new Thread(new Runnable() {					
					@Override
					public void run() {
						try {
							// Posted first so the dialog shows the saving text while the values
							// are copied.
							handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
							
							// Copies the staged values on the worker thread, reading the checkbox
							// from there.
							MainActivity.themeData.textSize = iconSize;
							MainActivity.themeData.visible = extrasCheckBox.isChecked();
							
							// Navigation is requested before message 0, so the success case only
							// has to dismiss the dialog.
							getFragmentManager().popBackStack();
							
							handler.sendEmptyMessage(0);
						} catch (Exception e) {
							e.printStackTrace();
							// Any exception, including one from popBackStack, becomes message 1
							// with its stack trace as text.
							handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
						}
					}
				}).start();
			}
		});
		
		// Applied after the listeners are attached so the label and the staged size follow the
		// restored value.
		seekBar.setProgress(iconSize);
		
		return layout;
    }
	
	/**
	 * Assigned on each Done press and posted to from the worker thread.
	 */
	private PausableHandler handler = null;
}
