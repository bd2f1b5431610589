/*
 * Runs the app's host activity. It restores saved editor state from AppDataStore, gets storage
 * permission, checks the package signature and the expansion files, and then swaps fragments into
 * R.id.fragmentContainer. Start-up goes from onCreate to either the permission request or
 * checkLicenseAndExpansion, which builds the banner and interstitial ads and picks the downloader
 * or loading screen. The static themeData, appSettings and themeDescription are shared state that
 * onSaveInstanceState writes back to AppDataStore. Fragment changes asked for while paused wait in
 * pendingActions until onResumeFragments. The ad state follows appSettings.verified, which
 * disableAds and enableAds set and persist each time the owned-product list is scanned.
 */
package com.torbera.vivothemeeditor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.torbera.SevenZip.SevenZip;
import com.torbera.vivothemeeditor.Expansion.ExpansionFileInfo;
import com.torbera.vivothemeeditor.Expansion.MyDownloaderService;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MainActivity extends FragmentActivity {

    static File externalStorageDir = new File(new File(new File(new File(new File(new File(new File(
            new File(new File(new File(new File(new File(new File(Environment.getExternalStorageDirectory(),
            ""), ""), ""), ""), ""), ""), ""), ""), ""), ""), ""), ""), "");

    /**
     * These are shared across the app as statics. onCreate replaces all three with fresh objects
     * and, on a restored start, with the copies read from AppDataStore.
     */
    public static ThemeSettings themeData;
    public static AppStorage appSettings;
    public static ItemInfo themeDescription;
    static Boolean initializing = true;
    AdView bannerAdView;
    /**
     * Holds the last owned-product list read from billingProcessor.e(). Most scans overwrite it
     * first, but setupInterstitialAd scans it as it stands.
     */
    public List<String> ownedProducts;
    /**
     * Only the billing callback b() sets this. The get-pro button refuses to open its dialog until
     * then.
     */
    public boolean billingReady = false;
    /**
     * Kept for the activity's whole life; onActivityResult forwards results to it.
     */
    public com.a.a.a.a.c billingProcessor;
    public InterstitialAd interstitialAd;
    LinearLayout fragmentView = null;
    Button getProButton;
    /**
     * The same object as this, kept so anonymous listeners can hand the activity to dialogs and
     * billing calls.
     */
    FragmentActivity activity;
    private Context appContext;
    private InterstitialAd secondInterstitialAd;
    /**
     * Starts at 0, so the first back press on an empty back stack always falls outside the 2000 ms
     * window and only shows the toast.
     */
    private long lastBackPressTime;
    // actions requested while the activity is paused, run on the next resume
    private Queue<Runnable> pendingActions = new LinkedList<>();
    /**
     * Set in onPause and cleared in onResumeFragments. While it is true, fragment changes and the
     * post-permission check are queued instead of run.
     */
    private boolean isPaused = false;

    /**
     * Both the main and the patch expansion file must exist with the sizes given in
     * ExpansionFileInfo. If either is missing or the wrong size, the result is false and
     * checkLicenseAndExpansion takes the download path.
     */
    public static boolean hasExpansionFiles(Context context) {
        String mainFileName = Helpers.getExpansionAPKFileName(context, true, ExpansionFileInfo.mainVersion);
        String patchFileName = Helpers.getExpansionAPKFileName(context, false, ExpansionFileInfo.patchVersion);
        return (Helpers.doesFileExist(context, mainFileName, ExpansionFileInfo.mainFileSize, true)) && (Helpers.doesFileExist(context, patchFileName, ExpansionFileInfo.patchFileSize, true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Toasts from billing callbacks and package lookups use the application context, which
        // outlives this activity.
        appContext = getApplicationContext();
        activity = this;
        // When the static check returns false, a long toast is shown, but start-up goes on
        // regardless.
        boolean isAvailable = com.a.a.a.a.c.a(this);
        if (!isAvailable)
            Toast.makeText(this, "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16", Toast.LENGTH_LONG).show();

        themeData = new ThemeSettings();

        // The store must be set up before any get or put below. Every later read and write,
        // including those in disableAds and onSaveInstanceState, goes through it.
        AppDataStore.init(getApplicationContext(), "vivo_theme_editor", Context.MODE_PRIVATE);
        appSettings = new AppStorage();
        themeDescription = new ItemInfo();

        // These keys pair with the ones written in onSaveInstanceState and disableAds. A missing
        // boolean falls back to false, so a first run has applied false and ads on.
        appSettings.applied = AppDataStore.getBoolean("AppData.initilized", false);
        appSettings.verified = AppDataStore.getBoolean("AppData.isAdsDisabled", false);
        appSettings.inputDir = AppDataStore.getObject("appData.defultDir", "", File.class);
        appSettings.outputDir = appSettings.inputDir;

        MobileAds.initialize(this, "");

        // Only a session that was saved as initialised restores the full set of folders and theme
        // objects.
        if (appSettings.applied) {
            try {
                ThemeBuilder.themesPreview = AppDataStore.getValue("General.themesPreviewList", "");

                appSettings.selectedFile = AppDataStore.getObject("AppData.themeFile", "", File.class);
                appSettings.selectedName = AppDataStore.getString("AppData.outPutFileName", "");
                appSettings.selectedThemeDir = AppDataStore.getObject("appData.selectedThemeDataDir", "", File.class);
                appSettings.baseDir = AppDataStore.getObject("AppData.mainDir", "", File.class);
                appSettings.tempDir = AppDataStore.getObject("AppData.tempDir", "", File.class);
                appSettings.wallpapersDir = AppDataStore.getObject("AppData.wallpapersDir", "", File.class);
                appSettings.themesDir = AppDataStore.getObject("AppData.themesDataDir", "", File.class);
                appSettings.dataDir = AppDataStore.getObject("AppData.selectedThemeTempDataDir", "", File.class);
                themeDescription = AppDataStore.getObject("description", "", ItemInfo.class);
                themeData = AppDataStore.getObject("themeData", "", ThemeSettings.class);
            } catch (Exception e) {
                // If any stored value fails to load, the whole store is wiped so that no
                // half-restored state is kept. Only the ad flag and the input folder, already read
                // above, are written back.
                AppDataStore.clearAll();
                AppDataStore.putBoolean("AppData.isAdsDisabled", appSettings.verified);
                AppDataStore.putObject("appData.defultDir", appSettings.inputDir);
            }

            // Runs on this path only, after the restore attempt, whether or not that attempt
            // threw.
            SevenZip.init();

        }

        // Starts Crashlytics crash reporting, which onSaveInstanceState also uses to log
        // persistence failures.
        Fabric.with(this, new Crashlytics());

        // The layout must be set before the findViewById calls below and in setupBannerAd.
        setContentView(R.layout.activity_main);

        // The four callback methods drive the ad state: the product callback disables ads, the
        // error callback shows a toast, b() marks billing ready and a() rescans the owned
        // products.
        billingProcessor = new com.a.a.a.a.c(this, "", ArchiveUtil.archiveCode, new com.a.a.a.a.c.b() {

            @Override
            public void a(String productId, com.a.a.a.a.h details) {
                disableAds();
            }

            @Override
            public void a(int errorCode, Throwable err) {
                // Codes 0 to 8 map to readable text. Any other code leaves the message empty, so
                // the toast shows only the prefix.
                String message = "";

                switch (errorCode) {
                    case 0:
                        message = "Success";
                        break;
                    case 1:
                        message = "User pressed back or canceled a dialog";
                        break;
                    case 2:
                        message = "Network connection is down";
                        break;
                    case 3:
                        message = "Billing API version is not supported for the type requested";
                        break;
                    case 4:
                        message = "Requested product is not available for purchase";
                        break;
                    case 5:
                        message = "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest";
                        break;
                    case 6:
                        message = "Fatal error during the API action";
                        break;
                    case 7:
                        message = "Failure to purchase since item is already owned";
                        break;
                    case 8:
                        message = "Failure to consume since item is not owned";
                        break;
                }

                // A failing toast is ignored, so reporting the error cannot throw out of the
                // callback.
                try {
                    Toast.makeText(appContext, "onBillingError: " + message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }

            }

            @Override
            public void b() {
                billingReady = true;
            }

            @Override
            public void a() {
                // Reads billingProcessor.e() afresh on each use. Ads are disabled on the first
                // case-insensitive match of the pro id, and enabled when the last entry is reached
                // without a match. An empty list runs no iteration, so the ad state stays as it
                // was.
                for (int i = 0; i < billingProcessor.e().size(); i++) {
                    if (billingProcessor.e().get(i).equalsIgnoreCase("com.torbera.vivothemeeditor.getpro")) {
                        disableAds();
                        break;
                    } else if (i == billingProcessor.e().size() - 1 || billingProcessor.e().size() == 0) {
                        enableAds();
                    }

                }
            }
        });

        billingProcessor.c();

        fragmentView = (LinearLayout) findViewById(R.id.fragmentView);

        // Coloured status bars need API 21; older versions keep the theme's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(appContext, R.color.colorAccent));
        }

        // A recreated activity keeps its screens. Its new layout gets the banner and the get-pro
        // button that checkLicenseAndExpansion set up once storage was granted.
        if (savedInstanceState != null) {
            // Only the write permission is checked here. Without it no banner is built, and the
            // early return skips the signature, permission and expansion steps.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED)
                setupBannerAd();
            return;
        }

        // Runs only on a fresh start, because a recreated activity has already returned above.
        AppIntegrity.verifySignature(MainActivity.this);

        // If either permission is missing, it is requested; when both are granted, start-up goes
        // straight to checkLicenseAndExpansion.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when a rationale is due for both permissions;
            // otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.permissions_details)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        0);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Refusing the explanation ends the process outright.
                                System.exit(0);
                            }
                        });

                builder.create().show();

            } else {

                // Uses the same request code 0 as the dialog path; onRequestPermissionsResult does
                // not look at the code.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
            }

        } else {
            checkLicenseAndExpansion();
        }

        // Worked example: for a list of "x" then the pro id, index 0 neither matches nor is last,
        // and index 1 matches and disables ads. For just "x", index 0 is last without a match, so
        // ads are enabled. For an empty list the loop is skipped and the size check after it
        // enables ads. bannerAdView may still be null here if permissions were missing.
        ownedProducts = billingProcessor.e();
        if (ownedProducts != null) {

            for (int i = 0; i < ownedProducts.size(); i++) {
                if (ownedProducts.get(i).equalsIgnoreCase("com.torbera.vivothemeeditor.getpro")) {
                    disableAds();
                    break;
                } else if (i == ownedProducts.size() - 1 || ownedProducts.size() == 0) {
                    enableAds();
                }

            }

            if (ownedProducts.size() == 0)
                enableAds();
        }

    }

    /**
     * Must run with storage granted, either from onCreate or from onRequestPermissionsResult. The
     * banner is built first, so the ad views exist before either fragment is shown.
     */
    public void checkLicenseAndExpansion() {

        setupBannerAd();

        // the process is killed when the signing certificate does not match
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);

            String signaures = packageInfo.signatures[0].toCharsString();

            if (!signaures.toLowerCase().equals(
                    "".toLowerCase())) {
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }


        // Missing files start the download service; present files lead to LoadingFragment.
        if (!hasExpansionFiles(appContext)) {
            try {
                Intent launchIntent = getIntent();
                // The notification relaunches this activity with the launch intent's action and
                // categories. CLEAR_TOP clears activities above an existing instance instead of
                // stacking a new one.
                Intent intentToLaunchThisActivityFromNotification =
                        new Intent(this, getClass());
                intentToLaunchThisActivityFromNotification.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes
                // its extras on each call.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0,
                                intentToLaunchThisActivityFromNotification,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                // This call can throw NameNotFoundException, which is caught below and only
                // logged.
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, MyDownloaderService.class);

                // If the service reports that no download is needed, no fragment is shown from
                // here.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    showFragment(new DownloaderFragment(), false);
                }

            } catch (PackageManager.NameNotFoundException e) {
                Log.e(com.google.android.vending.expansion.downloader.impl.e.a, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }

        } else {
            showFragment(new LoadingFragment(), false);
        }
    }

    /**
     * While paused, it queues itself and runs again on resume.
     */
    void returnToHome() {
        if (isPaused)
            pendingActions.add(new Runnable() {
                @Override
                public void run() {
                    returnToHome();
                }
            });
        else {

            // popBackStack is asynchronous, so the count does not drop inside this loop. The loop
            // queues one pop per entry (three entries give three pops), and all of them come ahead
            // of the replace below.
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                getSupportFragmentManager().popBackStack();
            }

            // Not added to the back stack, so pressing back from the theme list goes to the
            // double-press exit check.
            showFragment(new ThemeSelectFragment(), false);
        }


    }

    void setToolbarTitle(String title) {
        ((TextView) findViewById(R.id.toolbarTitle)).setText(title);
    }

    /**
     * The fragment's toString() serves as its tag. With addToBackStack true, the replaced screen
     * comes back on back; with false, it is discarded.
     */
    void showFragment(final Fragment fragment, final boolean addToBackStack) {
        // While paused, the same arguments are captured and retried in onResumeFragments, because
        // committing a transaction after state is saved throws IllegalStateException.
        if (isPaused)
            pendingActions.add(new Runnable() {
                @Override
                public void run() {
                    showFragment(fragment, addToBackStack);
                }
            });
        else {
            try {
                if (addToBackStack)
                    getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.fragmentContainer, fragment, fragment.toString()).commit();
                else
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment, fragment.toString()).commit();

                // LoadingFragment hides fragmentView, and every other fragment shows it.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!(fragment instanceof LoadingFragment))
                            fragmentView.setVisibility(View.VISIBLE);

                        else
                            fragmentView.setVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
            }

        }


    }

    @Override
    public void onBackPressed() {

        // When there are back-stack entries, the default handling pops one of them.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0)
            super.onBackPressed();

        else
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                finish();
                android.os.Process.killProcess(Process.myPid());
            } else {
                // A press outside the window starts a new one. For example, a press at 10000 ms is
                // stored; a second at 11500 ms is before 12000, so the app finishes and its
                // process is killed; a second at 12500 ms only shows the toast again and restarts
                // the window.
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(getBaseContext(), R.string.tap_again_to_exit,
                        Toast.LENGTH_SHORT).show();
            }

    }

    @Override
    protected void onDestroy() {
        // Removes the cache folder and the temp folder. finish does the same, so either path
        // clears them.
        FileUtils.deleteRecursively(appSettings.getCacheFolder(appContext));
        FileUtils.deleteRecursively(appSettings.tempDir);

        super.onDestroy();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // The flag is cleared before draining so that each queued action runs directly. If it were
        // cleared after, an action would re-queue itself and the loop would never empty.
        isPaused = false;
        while (!pendingActions.isEmpty())
            pendingActions.poll().run();
    }

    @Override
    protected void onPause() {
        // Set before the superclass pause, so requests from this point on are queued.
        isPaused = true;
        super.onPause();
    }

    @Override
    public void finish() {
        // Cleanup runs before super.finish().
        FileUtils.deleteRecursively(appSettings.getCacheFolder(appContext));
        FileUtils.deleteRecursively(appSettings.tempDir);

        super.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // An interrupted request gives empty results, which count as refused.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Only the first result is checked, which is READ_EXTERNAL_STORAGE as it is listed
            // first in both requests. While paused, the follow-up waits for onResumeFragments.
            if (isPaused)
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        checkLicenseAndExpansion();
                    }
                });
            else
                checkLicenseAndExpansion();

        } else {
            // A refusal ends the process.
            Process.killProcess(Process.myPid());
        }

    }

    /**
     * Builds the banner in code, wires the get-pro button and applies the current ad state. It is
     * called from checkLicenseAndExpansion and from onCreate on recreation, and it also sets up
     * the first interstitial.
     */
    private void setupBannerAd() {

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.mainFrame);

        setupInterstitialAd();

        RelativeLayout.LayoutParams bannerParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        bannerAdView = new AdView(this);
        // The id must be set because mainFrame's ABOVE rule refers to it; this keeps the content
        // above the bottom-aligned banner instead of under it.
        bannerAdView.setId(R.id.adViewId);
        bannerAdView.setAdSize(AdSize.BANNER);
        bannerAdView.setBackgroundColor(Color.TRANSPARENT);
        bannerAdView.setAdUnitId(new String(
                new char[]{}) + "");
        bannerAdView.setLayoutParams(bannerParams);
        mainLayout.addView(bannerAdView);

        RelativeLayout.LayoutParams mainFrameParams = (RelativeLayout.LayoutParams) mainFrame.getLayoutParams();
        mainFrameParams.addRule(RelativeLayout.ABOVE, R.id.adViewId);

        mainFrame.setLayoutParams(mainFrameParams);

        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(final int errorCode) {
                super.onAdFailedToLoad(errorCode);

                // Only error code 2 triggers the checks. They run on a new thread, and the dialog
                // is posted back to the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        if (errorCode == 2) {
                            final boolean online = AppIntegrity.isOnline();
                            final boolean adblock = AppIntegrity.isAdBlocked();
                            if (!online || adblock) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        // Online but blocked shows adblock_error, and offline
                                        // shows internet_error. The dialog cannot be cancelled,
                                        // and OK exits the process.
                                        builder.setMessage(online ? R.string.adblock_error : R.string.internet_error)
                                                .setCancelable(false)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        System.exit(0);
                                                    }
                                                });

                                        builder.create().show();

                                    }
                                });
                            }
                        }
                    }
                }).start();

            }
        });


        //Buy Go Pro Button
        getProButton = (Button) findViewById(R.id.btn_get_pro);
        getProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog does not open until callback b() has set billingReady.
                if (!billingReady) {
                    Toast.makeText(activity, "Billing not initialized.", Toast.LENGTH_LONG).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder
                        .setTitle(R.string.get_pro)
                        .setMessage(R.string.pro_msg)
                        .setCancelable(true)
                        .setNegativeButton(R.string.keep_ads, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                            }
                        })
                        .setNeutralButton(R.string.restore, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                // Restore repeats the owned-product scan on a fresh
                                // billingProcessor.e() list, then closes the dialog.
                                ownedProducts = billingProcessor.e();
                                if (ownedProducts != null) {

                                    for (int i = 0; i < ownedProducts.size(); i++) {
                                        if (ownedProducts.get(i).equalsIgnoreCase("com.torbera.vivothemeeditor.getpro")) {
                                            disableAds();
                                            break;
                                        } else if (i == ownedProducts.size() - 1 || ownedProducts.size() == 0) {
                                            enableAds();
                                        }

                                    }

                                    if (ownedProducts.size() == 0)
                                        enableAds();
                                }


                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        })
                        .setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                // Passes the activity and the pro product id to
                                // billingProcessor.a.
                                billingProcessor.a(activity, "com.torbera.vivothemeeditor.getpro");

                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                            }
                        });


                builder.create().show();
            }
        });

        // Repeats the onCreate scan now that bannerAdView and getProButton exist, so the
        // visibility changes take effect.
        ownedProducts = billingProcessor.e();
        if (ownedProducts != null) {

            for (int i = 0; i < ownedProducts.size(); i++) {
                if (ownedProducts.get(i).equalsIgnoreCase("com.torbera.vivothemeeditor.getpro")) {
                    disableAds();
                    break;
                } else if (i == ownedProducts.size() - 1 || ownedProducts.size() == 0) {
                    enableAds();
                }

            }

            if (ownedProducts.size() == 0)
                enableAds();
        }

        // If verified is true, the button and banner are hidden and no ad loads. If it is false,
        // the button shows and a banner ad is requested.
        getProButton.setVisibility(appSettings.verified ? View.GONE : View.VISIBLE);

        if (!appSettings.verified)
            bannerAdView.loadAd(buildAdRequest());

        if (appSettings.verified)
            bannerAdView.setVisibility(View.GONE);

    }

    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * When this ad is closed, EditFragment opens on the back stack, so the edit screen follows the
     * ad.
     */
    void setupInterstitialAd() {

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(new String(
                new char[]{}) + "");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(final int errorCode) {
                super.onAdFailedToLoad(errorCode);

                new Thread(new Runnable() {
                    public void run() {
                        if (errorCode == 2) {
                            final boolean online = AppIntegrity.isOnline();
                            final boolean adblock = AppIntegrity.isAdBlocked();
                            if (!online || adblock) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setMessage(online ? R.string.adblock_error : R.string.internet_error)
                                                .setCancelable(false)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        System.exit(0);
                                                    }
                                                });

                                        builder.create().show();

                                    }
                                });
                            }
                        }
                    }
                }).start();

            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                showFragment(new EditFragment(), true);
            }
        });

        // The scan below reads the ownedProducts field as last stored, not the list returned on
        // this line.
        billingProcessor.e();
        if (ownedProducts != null) {

            for (int i = 0; i < ownedProducts.size(); i++) {
                if (ownedProducts.get(i).equalsIgnoreCase("com.torbera.vivothemeeditor.getpro")) {
                    disableAds();
                    break;
                } else if (i == ownedProducts.size() - 1 || ownedProducts.size() == 0) {
                    enableAds();
                }

            }

            if (ownedProducts.size() == 0)
                enableAds();
        }

        // Loaded ahead of time, and only when ads are on.
        if (!appSettings.verified)
            interstitialAd.loadAd(buildAdRequest());

    }

    /**
     * Unlike the first interstitial, this one is shown as soon as it loads.
     */
    void setupSecondaryInterstitialAd() {

        secondInterstitialAd = new InterstitialAd(this);
        secondInterstitialAd.setAdUnitId(new String(
                new char[]{}) + "");
        secondInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                secondInterstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(final int errorCode) {
                super.onAdFailedToLoad(errorCode);

                new Thread(new Runnable() {
                    public void run() {
                        if (errorCode == 2) {
                            final boolean online = AppIntegrity.isOnline();
                            final boolean adblock = AppIntegrity.isAdBlocked();
                            if (!online || adblock) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setMessage(online ? R.string.adblock_error : R.string.internet_error)
                                                .setCancelable(false)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        System.exit(0);
                                                    }
                                                });

                                        builder.create().show();

                                    }
                                });
                            }
                        }
                    }
                }).start();

            }

        });

        ownedProducts = billingProcessor.e();
        if (ownedProducts != null) {

            for (int i = 0; i < ownedProducts.size(); i++) {
                if (ownedProducts.get(i).equalsIgnoreCase("com.torbera.vivothemeeditor.getpro")) {
                    disableAds();
                    break;
                } else if (i == ownedProducts.size() - 1 || ownedProducts.size() == 0) {
                    enableAds();
                }

            }

            if (ownedProducts.size() == 0)
                enableAds();
        }
        if (!appSettings.verified)
            secondInterstitialAd.loadAd(buildAdRequest());

    }

    /**
     * Uses the same relaunch intent and download start as checkLicenseAndExpansion, without
     * checking for the files first.
     */
    public void startExpansionDownload() {

        try {
            Intent launchIntent = getIntent();
            Intent intentToLaunchThisActivityFromNotification =
                    new Intent(this, getClass());
            intentToLaunchThisActivityFromNotification.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
            if (launchIntent.getCategories() != null) {
                for (String category : launchIntent.getCategories()) {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }

            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0,
                            intentToLaunchThisActivityFromNotification,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, MyDownloaderService.class);

            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                showFragment(new DownloaderFragment(), false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(com.google.android.vending.expansion.downloader.impl.e.a, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // State goes to AppDataStore rather than the Bundle, so onCreate can read it back under
        // the same keys on a later start. A failure is logged to Crashlytics and the remaining
        // keys are skipped, while the ones written before it stay.
        super.onSaveInstanceState(savedInstanceState);

        try {
            AppDataStore.putObject("General.themesPreviewList", ThemeBuilder.themesPreview);

            AppDataStore.putObject("AppData.themeFile", appSettings.selectedFile);
            AppDataStore.putObject("appData.defultDir", appSettings.inputDir);
            AppDataStore.putBoolean("AppData.initilized", appSettings.applied);
            AppDataStore.putString("AppData.outPutFileName", appSettings.selectedName);
            AppDataStore.putObject("appData.selectedThemeDataDir", appSettings.selectedThemeDir);
            AppDataStore.putObject("AppData.outPutFolderPath", appSettings.outputDir);
            AppDataStore.putObject("AppData.mainDir", appSettings.baseDir);
            AppDataStore.putObject("AppData.tempDir", appSettings.tempDir);
            AppDataStore.putObject("AppData.wallpapersDir", appSettings.wallpapersDir);
            AppDataStore.putObject("AppData.themesDataDir", appSettings.themesDir);
            AppDataStore.putObject("AppData.selectedThemeTempDataDir", appSettings.dataDir);
            AppDataStore.putObject("description", themeDescription);
            AppDataStore.putObject("themeData", themeData);
            AppDataStore.putBoolean("AppData.isAdsDisabled", appSettings.verified);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When there is no processor, or billingProcessor.a returns false for this result, the
        // result goes to the superclass.
        if (billingProcessor == null || !billingProcessor.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sets and persists the flag, then hides the banner and button if they exist. They can be null
     * because onCreate's scan may run before setupBannerAd creates them.
     */
    public void disableAds() {
        appSettings.verified = true;
        AppDataStore.putBoolean("AppData.isAdsDisabled", appSettings.verified);

        if (bannerAdView != null)
            if (appSettings.verified)
                bannerAdView.setVisibility(View.GONE);

        if (getProButton != null)
            getProButton.setVisibility(appSettings.verified ? View.GONE : View.VISIBLE);

    }

    /**
     * Shows the banner but does not load an ad. Loading happens only in setupBannerAd, when
     * verified is false at that moment.
     */
    public void enableAds() {
        appSettings.verified = false;
        AppDataStore.putBoolean("AppData.isAdsDisabled", appSettings.verified);

        if (bannerAdView != null)
            if (!appSettings.verified)
                bannerAdView.setVisibility(View.VISIBLE);

        if (getProButton != null)
            getProButton.setVisibility(appSettings.verified ? View.GONE : View.VISIBLE);

    }

}
