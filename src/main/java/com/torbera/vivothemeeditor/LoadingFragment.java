/*
 * Shows a loading screen while app data is prepared on a worker thread. onActivityCreated first
 * compares the app's first signing certificate with a fixed hex string and ends the process on a
 * mismatch. It then builds a PausableHandler that puts each progress string into loadingText, and
 * starts a thread that runs ThemeLoader.initialize with that handler. On success the thread
 * switches MainActivity to ThemeSelectFragment. On any exception a non-cancellable dialog shows
 * the stack trace, and its OK button exits the app.
 */
package com.torbera.vivothemeeditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoadingFragment extends Fragment {

    /**
     * Set in onCreateView and written only by the handler, which ThemeLoader.initialize feeds with
     * progress strings.
     */
    TextView loadingText;
    Context context;
    FragmentActivity activity;
    /**
     * Stays null until onActivityCreated builds it, hence the null checks in onPause and onResume.
     */
    private PausableHandler handler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false so the fragment manager, not this method, adds the view to
        // container.
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.fragment_loading, container, false);
        loadingText = (TextView)layout.findViewById(R.id.txtLoading1);
        return layout;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getContext();
        activity = getActivity();
        try {
            // Reads the app's own signing certificates; only the first one is compared, in its
            // lowercased hex character form, with the fixed string below.
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            String value = signatures[0].toCharsString();
            if (!value.toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb")) {
                // Signed with a different certificate, exit immediately
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Package info not available, exit immediately
            Process.killProcess(Process.myPid());
        }

        // Only what 0 is handled; String.valueOf turns a null msg.obj into the text "null", and
        // other codes are ignored.
        handler = new PausableHandler() {
            @Override
            protected void processMessage(Message msg) {
                switch (msg.what) {
                    case 0 : // progress text update
                        loadingText.setText(String.valueOf(msg.obj));
                        break;
                }
            }
        };

        // The UI thread only starts the worker; the long load runs on the new thread so the screen
        // keeps drawing progress text.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // initializing is true only while initialize runs. If initialize throws, it
                    // stays true.
                    MainActivity.initializing = true;
                    // Throws on failure, for example when the expansion file cannot be opened;
                    // that skips the switch to ThemeSelectFragment and lands in the catch.
                    ThemeLoader.initialize(context, activity, handler);
                    MainActivity.initializing = false;
                    ((MainActivity)activity).showFragment(new ThemeSelectFragment(), false);
                } catch (final Exception ex) {
                    // The dialog has to be built on the UI thread, so the catch posts it there
                    // instead of showing it from the worker.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            // \r\n puts the stack trace below the short message, and
                            // setCancelable(false) leaves OK, and so System.exit, as the only way
                            // out.
                            builder.setMessage("An error happened while loading data\r\n : " + FileUtils.stackTraceToString(ex))
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            // System exit completely.
                                            System.exit(0);
                                        }
                                    });
                            builder.create().show();
                        }
                    });
                }
            }
        }).start();
            }
        });


    }

    /**
     * The handler is paused before super.onPause() and resumed after super.onResume(), so progress updates are
     * held between those two calls.
     */
    @Override
    public void onPause() {
        if (handler != null) {
            handler.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handler != null) {
            handler.resume();
        }
    }
}
