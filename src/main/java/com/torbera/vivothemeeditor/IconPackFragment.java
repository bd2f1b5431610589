/*
 * Lets the user pick an icon pack, or none, from installed apps that answer one of six
 * launcher-theme intent actions, and records the choice in MainActivity.themeData. The adapter
 * queries the package manager once, when onCreateView builds it, and puts a "none" row at position
 * 0. When a pack is chosen, Done runs IconPackLoader.loadIconPack on a background thread. That
 * thread reports through a PausableHandler: message 0 means success and message 1 carries a
 * stack-trace string. The checkbox state and spinner position are stored only on success, or at
 * once when "none" is chosen.
 */
package com.torbera.vivothemeeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IconPackFragment extends Fragment{
	/**
	 * Set in onCreateView and read later by the worker thread and the handler, so it must be
	 * assigned before Done can be pressed.
	 */
	Context context;
	android.support.v4.app.FragmentActivity activity;
	/**
	 * Created just before the loader thread starts; the handler dismisses it for message 0 and for
	 * message 1.
	 */
	ProgressDialog progressDialog;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.fragment_icons_pack, container, false);
    	activity = getActivity();
		
		((MainActivity)activity).setToolbarTitle(getResources().getString(R.string.edit_icon_pack));
		
		final CheckBox installedOnlyCheckBox = (CheckBox)layout.findViewById(R.id.installedOnlyCheckBox);
		final Spinner iconPackSpinner = (Spinner)layout.findViewById(R.id.iconPackSpinner);
		Button cancelButton = (Button)layout.findViewById(R.id.cancelButton);		
		Button doneButton = (Button)layout.findViewById(R.id.doneButton);	
		
		context = getContext();
		
		// Passing true adds a "none" row at position 0, so every pack sits one position after its
		// index in the adapter's list.
		final IconPackAdapter adapter = new IconPackAdapter(context, true);
		iconPackSpinner.setAdapter(adapter);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Cancel writes nothing, because themeData changes only inside the Done handling.
				getFragmentManager().popBackStack();								
			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Returns null only for position 0, the "none" row, and that null selects the else
				// branch below.
				final ApplicationInfo info = adapter.getPackAt(iconPackSpinner.getSelectedItemPosition());
				
				if(info != null) {				
					// A fresh handler is built for each Done press and stored in the field that
					// the worker thread reads.
					handler = new PausableHandler() {						
						@Override
						protected void processMessage(Message msg) {
							switch(msg.what) {
				            case 0: {
				            	// The choice is saved only after a successful load, so a failed
				            	// load leaves the earlier settings in place.
				            	MainActivity.themeData.iconPackInstalledOnly = installedOnlyCheckBox.isChecked();
				            	MainActivity.themeData.iconPackIndex = iconPackSpinner.getSelectedItemPosition();	                
				                // The dialog is dismissed before navigating away so it does not
				                // outlive this screen.
				                progressDialog.dismiss();
				                
				                try {
									getFragmentManager().popBackStack();
								} catch(Exception e) {
									// Going back failed, open the editor screen instead
									((MainActivity)activity).showFragment(new EditFragment(), false);
								}
				                break;
				            }
				            case 1: {
				            	progressDialog.dismiss();
				                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				        		// msg.obj is the stack-trace string the worker attached to message
				        		// 1.
				        		builder.setMessage(context.getResources().getString(R.string.error_happened) + " : " + msg.obj)
				        	        .setCancelable(false)
				        	        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				        	            // The listener is empty; because the dialog is not
				        	            // cancelable, this button is the only way to close it.
				        	            public void onClick(DialogInterface dialog, final int id) {
				        	            }
				        	        });
				        		builder.create().show();
				                break;
				            }
				        }
						}
					};
					
					// The dialog is shown before the thread starts, so it exists when either
					// message arrives.
					progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.loading), context.getResources().getString(R.string.loading_icon_pack), true);
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Runs off the UI thread, reading the checkbox state from that
								// thread.
								IconPackLoader.loadIconPack(context, info, installedOnlyCheckBox.isChecked());
								// Sent only when loadIconPack returns without throwing.
								handler.sendEmptyMessage(0);
							} catch(Exception e) {
								e.printStackTrace();
								// Any exception is turned into text and sent as msg.obj of message
								// 1.
								handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
							}
						}
					}).start();
				} else {
					// No icon pack selected
					MainActivity.themeData.iconEntries = new ArrayList<>();
					// This branch is reached only at position 0, so the index saved here is always
					// 0.
					MainActivity.themeData.iconPackIndex = iconPackSpinner.getSelectedItemPosition();
					
					if(getFragmentManager() != null) getFragmentManager().popBackStack();
				}
			}
		});
		
		// Restores the checkbox from the stored setting each time the view is created.
		installedOnlyCheckBox.setChecked(MainActivity.themeData.iconPackInstalledOnly);
		// Restores the saved position, which relies on the list being built in the same order as
		// when it was saved. A position past the list, left by a pack since removed, keeps "none".
		if (MainActivity.themeData.iconPackIndex < adapter.getCount())
			iconPackSpinner.setSelection(MainActivity.themeData.iconPackIndex);
		
		return layout;
    }
    
    /**
     * Spinner adapter over installed icon packs, with each package listed once and an optional
     * leading "none" row.
     */
    private class IconPackAdapter extends BaseAdapter {    	
        private Context context;
        private PackageManager packageManager;
        /**
         * Packs in the order their actions were queried, which fixes the spinner positions that
         * iconPackIndex is saved against.
         */
        private List<ApplicationInfo> packs;
        private boolean showNoneOption;

        public IconPackAdapter(Context context, boolean showNoneOption) {
            this.context = context;
            this.showNoneOption = showNoneOption;
            
            packageManager = context.getPackageManager();

            // Each query lists the activities that handle one theme action; together the six
            // queries give every candidate package.
            final List<ResolveInfo> adwThemes = packageManager.queryIntentActivities(new Intent("org.adw.launcher.THEMES"), PackageManager.GET_META_DATA);
            final List<ResolveInfo> goThemes = packageManager.queryIntentActivities(new Intent("com.gau.go.launcherex.theme"), PackageManager.GET_META_DATA);
            final List<ResolveInfo> atomThemes = packageManager.queryIntentActivities(new Intent("com.dlto.atom.launcher.THEME"), PackageManager.GET_META_DATA);
            final List<ResolveInfo> novaThemes = packageManager.queryIntentActivities(new Intent("com.novalauncher.THEME"), PackageManager.GET_META_DATA);
            final List<ResolveInfo> nextThemes = packageManager.queryIntentActivities(new Intent("com.gtp.nextlauncher.theme"), PackageManager.GET_META_DATA);            
            final List<ResolveInfo> turboIcons = packageManager.queryIntentActivities(new Intent("com.phonemetra.turbo.launcher.icons.ACTION_PICK_ICON"), PackageManager.GET_META_DATA);            
            
            // The lists are joined in a fixed order, so a package found by several actions takes
            // the position of its first match.
            List<ResolveInfo> rinfo = new ArrayList<ResolveInfo>(adwThemes);
            rinfo.addAll(goThemes);
            rinfo.addAll(atomThemes);
            rinfo.addAll(novaThemes);
            rinfo.addAll(nextThemes);
            rinfo.addAll(turboIcons);

            // Collect each package only once
            packs = new ArrayList<ApplicationInfo>();
            // Duplicate check by package name with a linear scan of what has been kept so far.
            for (ResolveInfo ri : rinfo) {
            	try {
            		boolean add = true;
	                for (ApplicationInfo pack : packs) {
	                    if (pack.packageName.equals(ri.activityInfo.packageName)) {
	                        add = false;
	                        break;
	                    }
	                }
	                
	                // If getApplicationInfo throws, for example because the package is gone, the
	                // empty catch skips that entry.
	                if(add) packs.add(packageManager.getApplicationInfo(ri.activityInfo.packageName, PackageManager.GET_META_DATA)); 
            	} catch(Exception e) {            		            		
            	}                
            }
        }

        @Override
        public int getCount() {
            // With three packs and the "none" row, the count is 4.
            return showNoneOption ? packs.size() + 1 : packs.size();
        }

        @Override
        public Object getItem(int position) {
            return getPackAt(position);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        // With the "none" option, position 0 maps to no pack
        public ApplicationInfo getPackAt(int position) {
            // With the "none" row, position 2 maps to packs.get(1).
            if (showNoneOption) {
                if(position == 0) return null;
                return packs.get(position - 1);
            }
            return packs.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (showNoneOption) {
                if(position == 0) {
                    // A recycled TextView is treated as an earlier "none" row and returned as it
                    // is.
                    if(view instanceof TextView) return view;
                    else {
                        // A height of 50 dp is converted to pixels with the display metrics.
                        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                        TextView text = new TextView(context);
                        
                        text.setGravity(Gravity.CENTER);
                        text.setLayoutParams(params);
                        text.setText(R.string.non_selected);
                        
                        return text;
                    }
                } else position--;
                
                // A recycled "none" TextView lacks the icon and text children, so it is dropped
                // and a pack row is inflated instead.
                if (view != null && view instanceof TextView) {
                    view = null;
                }
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates a new row only when there is no view to reuse.
            if (view == null) view = inflater.inflate(R.layout.app_spinneritem, parent, false);

            ImageView icon = (ImageView)view.findViewById(R.id.iconImage);
            TextView text = (TextView)view.findViewById(R.id.iconText);

            // The icon and label are loaded from the package manager each time a row is bound;
            // nothing is cached.
            icon.setImageDrawable(packs.get(position).loadIcon(packageManager));
            text.setText(packs.get(position).loadLabel(packageManager));

            return view;
        }
    }
    
    /**
     * Shared between the Done listener, which assigns it, and the worker thread, which posts to
     * it; it is null until the first Done press.
     */
    private PausableHandler handler = null;
}
