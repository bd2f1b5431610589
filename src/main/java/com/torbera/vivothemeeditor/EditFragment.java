/*
 * Builds the section picker screen: a grid of six theme sections drawn by SectionAdapter, plus
 * back and next buttons. Each time the view is created, it sets the host's toolbar title and
 * compares the app's first signing certificate with a fixed string, ending the process if they
 * differ. It then reads owned products from the host's billingProcessor to switch ads on or off.
 * Grid positions map to fragments by index, so the adapter's arrays and the click switch must keep
 * the same order. The host activity is cast to MainActivity without a check, so it must be one.
 */
package com.torbera.vivothemeeditor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class EditFragment extends Fragment {
    /**
     * Set in onCreateView and passed to the adapter for inflating item views.
     */
    Context context;
    android.support.v4.app.FragmentActivity activity = null;
    /**
     * Recreated on every onCreateView, so each new view gets a fresh adapter.
     */
    SectionAdapter adapter = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.select_to_edit));

        // Both fields are refreshed on every view creation, so after re-attachment they point at
        // the current host rather than an old one.
        context = getContext();
        activity = (MainActivity) getActivity();

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_edit, container, false);

        final GridView gridView = (GridView) layout.findViewById(R.id.grid);
        Button backButton = (Button) layout.findViewById(R.id.backButton);
        Button nextButton = (Button) layout.findViewById(R.id.nextButton);
        adapter = new SectionAdapter(context);
        gridView.setAdapter(adapter);

        //signature check
        try {
            // GET_SIGNATURES fills packageInfo.signatures, and only the first entry is compared.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            String signatureString = packageInfo.signatures[0].toCharsString();

            String realSignatureString = "308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb";

            // The comparison ignores case on both sides, and any difference ends the process
            // before ads or click listeners are set up.
            if (!signatureString.toLowerCase().equals(realSignatureString.toLowerCase()))
                Process.killProcess(Process.myPid());

        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package can't be found, the process is ended in the same way as a
            // mismatch.
            Process.killProcess(Process.myPid());
        }

        ((MainActivity) activity).ownedProducts = ((MainActivity) activity).billingProcessor.e();


        // When ownedProducts is null, neither enableAds nor disableAds runs, so the ad state is
        // left unchanged.
        if (((MainActivity) activity).ownedProducts != null) {
            for (int i = 0; i < ((MainActivity) activity).ownedProducts.size(); i++) {
                String productID = ((MainActivity) activity).ownedProducts.get(i);
                // A match disables ads and stops the loop. Otherwise enableAds runs only at the
                // last index. For example, ["x", "com.torbera.vivothemeeditor.getpro"] disables
                // ads at i=1, while ["x"] enables them at i=0.
                if (productID.equalsIgnoreCase("com.torbera.vivothemeeditor.getpro")) {
                    ((MainActivity) activity).disableAds();
                    break;
                }else {
                    if (i == ((MainActivity) activity).ownedProducts.size() - 1 || ((MainActivity) activity).ownedProducts.size() == 0){
                        ((MainActivity) activity).enableAds();
                    }
                }
            }
            // An empty list never enters the loop, so ads are enabled for it here.
            if (((MainActivity) activity).ownedProducts.size() == 0){
                ((MainActivity) activity).enableAds();
            }
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i follows the adapter's labels order, and any position above 5 does
                // nothing.
                switch (i) {
                    case 0:
                        ((MainActivity) getActivity()).showFragment(new IconsFragment(), true);
                        break;
                    case 1:
                        ((MainActivity) getActivity()).showFragment(new StatusBarFragment(), true);
                        break;
                    case 2:
                        ((MainActivity) getActivity()).showFragment(new NotificationPanelFragment(), true);
                        break;
                    case 3:
                        ((MainActivity) getActivity()).showFragment(new WallpaperFragment(), true);
                        break;
                    case 4:
                        ((MainActivity) getActivity()).showFragment(new LockScreenFragment(), true);
                        break;
                    case 5:
                        ((MainActivity) getActivity()).showFragment(new PreviewFragment(), true);
                        break;
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showFragment(new ExportThemeFragment(), true);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops the top of the fragment back stack and does not open a new fragment.
                getFragmentManager().popBackStack();
            }
        });

        return layout;
    }


    /**
     * Supplies the six fixed grid cells. The labels and icons arrays run in parallel and are both
     * indexed by grid position.
     */
    class SectionAdapter extends BaseAdapter {

        private Context context;


        /**
         * This order must match the cases in onItemClick. Index 0 opens IconsFragment and index 5
         * opens PreviewFragment.
         */
        private int[] labels = {R.string.icons, R.string.status_bar, R.string.notifications_panel, R.string.wallpaper, R.string.lock_screen, R.string.preview};
        private int[] icons = {R.drawable.ic_icons, R.drawable.ic_statusbar, R.drawable.ic_notificationspanel, R.drawable.ic_wallpaper, R.drawable.ic_lockscreen, R.drawable.ic_preview};

        SectionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The count comes from labels alone, so icons must be at least as long or getView
            // fails.
            return labels.length;
        }

        @Override
        public Object getItem(int i) {
            // Returns the string resource id, not the text.
            return labels[i];
        }

        @Override
        public long getItemId(int i) {
            // Every item has id 0, so click handling relies only on position.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled views are reused, and a new cell is inflated with no parent only when none
            // is passed in.
            if (view == null)
                view = LayoutInflater.from(context).inflate(R.layout.section_gridviewitem, null);

            ImageView imageView = (ImageView) view.findViewById(R.id.sectionImageView);
            TextView textView = (TextView) view.findViewById(R.id.sectionTextView);

            //Load icons
            Glide.with(context).load("").placeholder(icons[i]).diskCacheStrategy(DiskCacheStrategy.RESULT).into(imageView);


            //Load names
            textView.setText(labels[i]);

            return view;
        }
    }


}
