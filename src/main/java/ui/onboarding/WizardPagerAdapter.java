/*
 * Supplies the state pager with one fragment per WizardPage value, where a page position equals
 * that value's ordinal. Each page is a PageFragment built from either a string or a layout
 * resource. The video page and the nine locate pages also get a binder: HelpLinkPage makes a help
 * link open a URL taken from resources, and LocatePage fills in an image, a header and a message
 * from its page number. Both getCount and createFragment depend on the enum order, so adding or
 * reordering values shifts the pages that follow.
 */
package ui.onboarding;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.CumulusApplication;

class WizardPagerAdapter extends StatePagerAdapter {

    public class HelpLinkPage implements PageFragment.ViewBinder {

        /**
         * Builds a VIEW intent for the help video URL string and starts it from the clicked view's
         * context, so any app that handles that URL can open it.
         */
        private void openHelpUrl(View view) {

            final Uri helpUrlUri = Uri.parse(view.getResources().getString(R.string.help_video_url));
            final Intent it = new Intent(Intent.ACTION_VIEW, helpUrlUri);
            view.getContext().startActivity(it);
        }

        @Override
        public void bind(View view) {

            // The bound layout must contain a view with the id help_link. The listener receives
            // that view and uses its resources and context to build the intent.
            view.findViewById(R.id.help_link).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openHelpUrl(v);
                }
            });
        }
    }

    public class LocatePage implements PageFragment.ViewBinder {

        /**
         * currentPage is 1-based, so index currentPage-1 selects the entry in both arrays. For
         * example, page 3 shows locatecc_page3 and locatemisc_line6, and the header is the
         * locatemisc_line1 string followed by " 3.".
         */
        private void bindPage(View v) {

            ImageView image = (ImageView) v.findViewById(R.id.locatecc_image);
            image.setImageResource(imageIds[currentPage-1]);

            TextView text = (TextView) v.findViewById(R.id.locatecc_header);
            text.setText(CumulusApplication.getAppContext().getResources().getString(R.string.locatemisc_line1) + " " + currentPage + ".");

            text = (TextView) v.findViewById(R.id.locatecc_text);
            text.setText(messageIds[currentPage-1]);
        }

        public LocatePage(int page) {
            currentPage = page;
        }

        @Override
        public void bind(View view) {
            bindPage(view);
        }

        private int currentPage;

        /**
         * Both arrays hold nine entries, one per locate page, in matching order, so valid page
         * numbers are 1 to 9.
         */
        private final int messageIds[] = {
            R.string.locatemisc_line4,
            R.string.locatemisc_line5,
            R.string.locatemisc_line6,
            R.string.locatemisc_line7,
            R.string.locatemisc_line8,
            R.string.locatemisc_line9,
            R.string.locatemisc_line10,
            R.string.locatemisc_line11,
            R.string.locatemisc_line12,
        };

        private final int imageIds[] = {
            R.drawable.locatecc_page1,
            R.drawable.locatecc_page2,
            R.drawable.locatecc_page3,
            R.drawable.locatecc_page4,
            R.drawable.locatecc_page5,
            R.drawable.locatecc_page6,
            R.drawable.locatecc_page7,
            R.drawable.locatecc_page8,
            R.drawable.locatecc_page9
        };
    }

    /**
     * Each value's ordinal is its page position, and LOCATE_CODE1_PAGE through LOCATE_CODE9_PAGE
     * must stay contiguous for the range test in createFragment.
     */
    public enum WizardPage {
        START_PAGE,
        LOCATE_CODE1_PAGE,
        LOCATE_CODE2_PAGE,
        LOCATE_CODE3_PAGE,
        LOCATE_CODE4_PAGE,
        LOCATE_CODE5_PAGE,
        LOCATE_CODE6_PAGE,
        LOCATE_CODE7_PAGE,
        LOCATE_CODE8_PAGE,
        LOCATE_CODE9_PAGE,
        ENTER_CODE_PAGE,
        CONNECTING_PAGE,
        FAILED_NO_NETWORK_PAGE,
        FAILED_NO_CLOUD_WIFI_PAGE,
        FAILED_NO_CC_WIFI_PAGE,
        FAILED_NO_CLOUD_MOBILE_PAGE,
        FAILED_NO_CC_MOBILE_PAGE,
        FAILED_NO_PEER,
        FAILED_TROUBLESHOOT_PAGE,
        ENTER_CC_NAME,
        SUCCESS_PAGE,
        ENTER_DEVICE_NAME,
        VIDEO
    }

    public WizardPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    // Number of pages: one per wizard page.
    @Override
    public int getCount() {
        return WizardPage.values().length;
    }

    // Pages have no title.
    @Override
    public CharSequence getPageTitle(int page) {
        return "";
    }

    @Override
    public Fragment createFragment(int page) {

        Fragment f = null;

        // Each enum value has its own branch in this chain, so f stays null only for a position
        // outside the enum's range.
        if (page == WizardPage.VIDEO.ordinal()) {
            f = PageFragment.newLayoutPageWithCallback(R.layout.help_video_layout, new HelpLinkPage());
        } else if (page == WizardPage.START_PAGE.ordinal()) {
            // The start page is text only, showing the app name centred in large type.
            f = PageFragment.newTextPage(R.string.app_name);
        } else if (page == WizardPage.ENTER_CC_NAME.ordinal()) {
            f = PageFragment.newLayoutPage(R.layout.enter_ccname_page_layout);
        } else if (page == WizardPage.ENTER_DEVICE_NAME.ordinal())
        {
            f = PageFragment.newLayoutPage(R.layout.enter_device_name_page_layout);
        } else if (page >= WizardPage.LOCATE_CODE1_PAGE.ordinal() && page <= WizardPage.LOCATE_CODE9_PAGE.ordinal()) {
            // Converts the position to a 1-based locate number. LOCATE_CODE1_PAGE has ordinal 1,
            // so position 1 gives 1 and position 9 gives 9.
            f = PageFragment.newLayoutPageWithCallback(R.layout.locatemisc_page_layout, new LocatePage(page + 1 - WizardPage.LOCATE_CODE1_PAGE.ordinal()));
        } else if (page == WizardPage.ENTER_CODE_PAGE.ordinal()) {
            f = PageFragment.newLayoutPage(R.layout.entercode_page_layout);
        } else if (page == WizardPage.CONNECTING_PAGE.ordinal()) {
            f = PageFragment.newLayoutPage(R.layout.connecting_page_layout);
        } else if (page == WizardPage.FAILED_NO_NETWORK_PAGE.ordinal()) {
            f = PageFragment.newLayoutPage(R.layout.failed_no_network_page_layout);
        } else if (page == WizardPage.FAILED_NO_CC_MOBILE_PAGE.ordinal()) {
            f = PageFragment.newLayoutPage(R.layout.failed_no_cc_mobile_network_page_layout);
        } else if (page == WizardPage.FAILED_NO_CC_WIFI_PAGE.ordinal()) {
            f = PageFragment.newLayoutPage(R.layout.failed_no_cc_wifi_page_layout);
        } else if (page == WizardPage.FAILED_NO_CLOUD_MOBILE_PAGE.ordinal()) {
            f = PageFragment.newLayoutPage(R.layout.failed_no_cloud_mobile_config_page_layout);
        } else if (page == WizardPage.FAILED_NO_CLOUD_WIFI_PAGE.ordinal()) {
            f = PageFragment.newLayoutPage(R.layout.failed_no_cloud_wifi_config_page_layout);
        } else if (page == WizardPage.FAILED_NO_PEER.ordinal()) {
            f = PageFragment.newLayoutPage(R.layout.failed_no_peer_layout);
        } else if (page == WizardPage.FAILED_TROUBLESHOOT_PAGE.ordinal()) {
            f = PageFragment.newLayoutPage(R.layout.failed_troubleshoot_page_layout);
        } else if (page == WizardPage.SUCCESS_PAGE.ordinal()) {
            f = PageFragment.newLayoutPage(R.layout.success_page_layout);
        }
        return f;
    }
}
