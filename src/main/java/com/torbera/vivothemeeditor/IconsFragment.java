/*
 * Menu screen for icon settings: each of five buttons pushes a sub-screen through
 * MainActivity.showFragment, passing true as the second argument, and Back pops the back stack.
 * The checkbox writes MainActivity.themeData.shadow on every change, with no separate confirm
 * step, so nothing is saved on leaving.
 */
package com.torbera.vivothemeeditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class IconsFragment extends Fragment{
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_icons));
		
    	LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.fragment_icons, container, false);
    	
		final CheckBox removeOldCheckBox = (CheckBox)layout.findViewById(R.id.removeOldCheckBox);
		
		Button dynamicIconsButton = (Button)layout.findViewById(R.id.dynamicIconsButton);
		Button iconMaskButton = (Button)layout.findViewById(R.id.iconMaskButton);
		Button iconPackButton = (Button)layout.findViewById(R.id.iconPackButton);
		Button iconCustomButton = (Button)layout.findViewById(R.id.iconCustomButton);
		Button iconSizeButton = (Button)layout.findViewById(R.id.iconSizeButton);
		Button backButton = (Button)layout.findViewById(R.id.backButton);
    	
    	// Takes effect immediately; this screen has no Done button to commit the value.
    	removeOldCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Named removeOldCheckBox, but it sets the shadow field.
				MainActivity.themeData.shadow = isChecked;
			}
		});
		
    	// Each sub-screen is a new fragment instance, so it rebuilds its state from themeData.
    	dynamicIconsButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).showFragment(new DynamicIconsFragment(), true);
			}
		});
    	
    	iconMaskButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).showFragment(new IconsMaskFragment(), true);
			}
		});
    	
    	iconPackButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).showFragment(new IconPackFragment(), true);
			}
		});
		
    	iconCustomButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).showFragment(new IconPickerFragment(), true);
			}
		});
    	
    	iconSizeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).showFragment(new IconSizeFragment(), true);
			}
		});
    	
    	backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Pops only this screen; changes made through the checkbox are already in
				// themeData.
				getFragmentManager().popBackStack();								
			}
		});
    	
    	// Runs after the listener is attached; if the state changes, the listener writes the same
    	// stored value back to shadow, so nothing changes.
    	removeOldCheckBox.setChecked(MainActivity.themeData.shadow);
    	
		return layout;
    }
}
