/*
 * Menu screen for editing the notification panel. The Background and Shortcuts buttons push
 * NotificationBackgroundFragment or ShortcutsFragment through MainActivity.showFragment, and Back
 * pops the back stack. Because each click creates a new fragment instance, every visit to a
 * sub-screen starts fresh.
 */
package com.torbera.vivothemeeditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class NotificationPanelFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_notifications_panel));
		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_notification_panel, container, false);
		Button backgroundButton = (Button)rootView.findViewById(R.id.backgroundButton);
		Button shortcutsButton = (Button)rootView.findViewById(R.id.shortcutsButton);
		Button backButton = (Button) rootView.findViewById(R.id.backButton);

		backgroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).showFragment(new NotificationBackgroundFragment(),true);
			}
		});
		shortcutsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).showFragment(new ShortcutsFragment(), true);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Popping returns to whichever screen pushed this menu. The two sub-screens pop
				// themselves back to this menu the same way.
				getFragmentManager().popBackStack();
			}
		});
		return rootView;
	}
}
