/*
 * Shows the progress of the expansion-file download and lets the user pause or continue it, open
 * Wi-Fi settings, or allow the download over a cellular connection. onCreateView creates the
 * client stub bound to MyDownloaderService and wires up the buttons, and onStart/onStop call a and
 * b on that stub. Once onServiceConnected has built the service proxy and handed it the stub's
 * messenger, the IDownloaderClient callbacks onDownloadStateChanged and onDownloadProgress drive
 * the views. The button handlers act through downloaderService, which is only assigned in
 * onServiceConnected.
 */
package com.torbera.vivothemeeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.torbera.vivothemeeditor.Expansion.MyDownloaderService;

public class DownloaderFragment extends Fragment implements com.google.android.vending.expansion.downloader.IDownloaderClient {


    private ProgressBar progressBar;
    private TextView statusView, remainingView, speedView, percentView, fractionView;
    private View dashboardView, cellularView;
    private Button pauseButton, wifiButton;

    /**
     * Kept in step with the pause button label, and changed only through setPauseState.
     */
    private boolean paused;
    /**
     * Last state shown in statusView. It starts at 0, so the first state other than 0 always
     * updates the text.
     */
    private int downloadState;

    Context context;
    com.google.android.vending.expansion.downloader.IStub downloaderClient;
    android.support.v4.app.FragmentActivity activity;
    /**
     * Stays null until onServiceConnected runs.
     */
    com.google.android.vending.expansion.downloader.IDownloaderService downloaderService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout layout;

        // The stub routes calls to this fragment's IDownloaderClient methods. Its messenger is
        // passed to the service in onServiceConnected.
        downloaderClient = com.google.android.vending.expansion.downloader.DownloaderClientMarshaller.CreateStub(this, MyDownloaderService.class);
        activity = getActivity();
        ((MainActivity) activity).setToolbarTitle(getResources().getString(R.string.downloading_res));

        context = getContext();

        layout = (LinearLayout) inflater.inflate(R.layout.fragment_downloader, container, false);

        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
        statusView = (TextView) layout.findViewById(R.id.statusText);
        fractionView = (TextView) layout.findViewById(R.id.progressAsFraction);
        percentView = (TextView) layout.findViewById(R.id.progressAsPercentage);
        speedView = (TextView) layout.findViewById(R.id.progressAverageSpeed);
        remainingView = (TextView) layout.findViewById(R.id.progressTimeRemaining);
        dashboardView = layout.findViewById(R.id.downloaderDashboard);
        cellularView = layout.findViewById(R.id.approveCellular);
        pauseButton = (Button) layout.findViewById(R.id.pauseButton);
        wifiButton = (Button) layout.findViewById(R.id.wifiSettingsButton);

        // Calls c() when the flag says paused and b() otherwise, then flips the flag. Any
        // exception, including one thrown before the service is connected, goes to Crashlytics and
        // leaves the label unchanged.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    if (paused) {
                        downloaderService.c();
                    } else {
                        downloaderService.b();
                    }
                    setPauseState(!paused);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });

        wifiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });

        final Button resumeOverCellular = (Button) layout.findViewById(R.id.resumeOverCellular);
        // Sets download flag 1 on the service, then calls c(), and hides the cellular prompt at
        // once instead of waiting for the next state change.
        resumeOverCellular.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                downloaderService.setDownloadFlags(1);
                downloaderService.c();
                cellularView.setVisibility(View.GONE);
            }
        });

        return layout;
    }

    /**
     * Touches the TextView only when the state differs from the last one shown. The text comes
     * from Helpers.a for the state.
     */
    private void updateStatusText(int newState) {
        if (downloadState != newState) {
            downloadState = newState;
            statusView.setText(com.google.android.vending.expansion.downloader.Helpers.a(newState));
        }
    }

    /**
     * The labels are fixed English strings, not resources.
     */
    private void setPauseState(boolean paused) {
        this.paused = paused;
        pauseButton.setText(paused ? "Resume" : "Pause");
    }

    @Override
    public void onStart() {
        // a(context) on every start and b(context) on every stop pair up over the fragment's
        // visible lifetime.
        if (null != downloaderClient) {
            downloaderClient.a(context);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (null != downloaderClient) {
            downloaderClient.b(context);
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger messenger) {
        // The proxy wraps the service messenger. Sending the stub's messenger back lets the
        // service deliver state and progress callbacks to this fragment.
        downloaderService = com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller.CreateProxy(messenger);
        downloaderService.onClientUpdated(downloaderClient.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Runs before the switch, so the early return for state 5 still updates the text.
        updateStatusText(newState);

        boolean showDashboard = true;
        boolean showCellular = false;
        boolean pausedState;
        boolean indeterminate;

        // Each group of states sets whether the fragment counts as paused and whether the bar is
        // indeterminate. Any state not listed is treated as paused with an indeterminate bar.
        switch (newState) {
            case 1:
            case 2:
            case 3:
                pausedState = false;
                indeterminate = true;
                break;
            case 4:
                pausedState = false;
                indeterminate = false;
                break;
            case 5:
                // On state 5 the views are left untouched. If the expansion files are present, the
                // stub's b is called and the app goes home; otherwise a fresh DownloaderFragment
                // replaces this one.
                if (MainActivity.hasExpansionFiles(context)) {
                    //done with downloading
                    downloaderClient.b(context);
                    ((MainActivity) activity).returnToHome();
                } else {
                    ((MainActivity) activity).showFragment(new DownloaderFragment(), true);
                }
                return;
            case 7:
            case 12:
            case 14:
                pausedState = true;
                indeterminate = false;
                break;
            case 8:
            case 9:
                // States 8 and 9 swap the dashboard for the cellular prompt.
                showDashboard = false;
                showCellular = true;
                pausedState = true;
                indeterminate = false;
                break;
            case 15:
            case 16:
            case 18:
            case 19:
                // These states hide the dashboard without showing the cellular prompt.
                showDashboard = false;
                pausedState = true;
                indeterminate = false;
                break;
            default:
                pausedState = true;
                indeterminate = true;
                break;
        }

        // Visibility is only set when it actually changes.
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (dashboardView.getVisibility() != newDashboardVisibility) {
            dashboardView.setVisibility(newDashboardVisibility);
        }
        int cellularVisibility = showCellular ? View.VISIBLE : View.GONE;
        if (cellularView.getVisibility() != cellularVisibility) {
            cellularView.setVisibility(cellularVisibility);
        }

        progressBar.setIndeterminate(indeterminate);
        setPauseState(pausedState);
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onDownloadProgress(com.google.android.vending.expansion.downloader.DownloadProgressInfo progress) {
        // The speed and remaining-time texts are built by passing Helpers.a results for d and c
        // into format strings.
        speedView.setText(this.getString(R.string.kilobytes_per_second,
                com.google.android.vending.expansion.downloader.Helpers
                        .a(progress.d)));
        remainingView.setText(getString(R.string.time_remaining,
                com.google.android.vending.expansion.downloader.Helpers.a(progress.c)));

        // Both a and b are shifted right by 8, which divides them by 256, so large long values fit
        // the int progress range while their ratio stays the same. For example, a = 10,485,760 and
        // b = 2,621,440 give a max of 40,960 and a progress of 10,240.
        progressBar.setMax((int) (progress.a >> 8));
        progressBar.setProgress((int) (progress.b >> 8));
        // Uses the unshifted values and multiplies before the integer division. With the numbers
        // above, 262,144,000 / 10,485,760 = 25, shown as "25%".
        percentView.setText(Long.toString(progress.b * 100 / progress.a) + "%");
        fractionView.setText(com.google.android.vending.expansion.downloader.Helpers.a(
                progress.b, progress.a));
    }

}
