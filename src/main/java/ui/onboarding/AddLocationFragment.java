/*
 * Runs a step-by-step pairing wizard over a ViewPager whose pages follow the order of WizardPage.
 * Back and Next move between pages through backTarget and onNext, and the entered code is sent
 * with ConnectionManager.connectOtp. The pairing result arrives on the connection thread, is
 * posted to the main thread and leads either to the naming page or to a failure page. The current
 * page is the one piece of state that buttons, labels, input wiring and the acceptance of pairing
 * results all read. It is saved by ordinal, with the onboarding flag, and restored before the view
 * is built.
 */
package ui.onboarding;

import app.climate.PeerRegistry;
import app.comm.ConnectionManager;
import app.comm.PeerController;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.obronex.cumulus.R;
import android.support.v4.view.ViewPager;

import ui.onboarding.WizardPagerAdapter.WizardPage;

/**
 * The pairing wizard: shows the pages of WizardPagerAdapter one at a time, takes the pairing code
 * from the keypad, pairs through ConnectionManager.connectOtp and lets the user name the new
 * location. When finished it tells the hosting activity, which must be a DoneListener.
 */
public class AddLocationFragment extends Fragment {

    /**
     * Bundle keys. The page is stored by its enum ordinal, so restoring it needs the same
     * WizardPage order.
     */
    private static final String STATE_PAGE = "AddLocationFragment.page";
    private static final String STATE_ONBOARDING = "AddLocationFragment.onboarding";

    /**
     * In onboarding mode the wizard also asks for a name for this phone. The host sets it only on
     * first creation, so it is kept in the saved state.
     */
    private boolean onboardingMode;
    /**
     * The page being shown. Only onCreate and showPage change it, and every button, label and
     * pairing-result check reads it.
     */
    private WizardPage page = WizardPage.START_PAGE;
    private ViewPager pager;
    private Button backButton;
    private Button nextButton;
    /**
     * Bound to the main looper so that pairing callbacks can touch views; its queue is cleared in
     * onDestroy.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Pairing results come from the connection thread; they are handled on the main thread and
     * only while the connecting page is shown.
     */
    private final ConnectionManager.ConnectionListener connectionListener = new ConnectionManager.ConnectionListener() {
        @Override
        public void onConnectionStatusChanged(final Status status) {
            // Every status change is treated as a failed attempt, but onPairingFailed drops it
            // unless the connecting page is still shown. A status reported outside a pairing
            // attempt therefore changes nothing.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPairingFailed(status);
                }
            });
        }

        @Override
        public void onConnected() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPaired();
                }
            });
        }
    };

    // Enter on the keypad sends the code.
    private final View.OnKeyListener codeKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Other keys are left to the field, so digits still reach the code text.
            if (keyCode != KeyEvent.KEYCODE_ENTER) {
                return false;
            }
            // Enter is consumed on both key down and key up but acts only on up, so one press
            // sends the code once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                submitCode();
            }
            return true;
        }
    };

    /**
     * Meant for the host to call before the fragment is added; on re-creation, onCreate replaces
     * the value with the saved one.
     */
    public void setOnboardingMode(boolean onboardingMode) {
        this.onboardingMode = onboardingMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation both the flag and the page come from the bundle; the page index is the
        // ordinal written in onSaveInstanceState.
        if (savedInstanceState != null) {
            onboardingMode = savedInstanceState.getBoolean(STATE_ONBOARDING);
            page = WizardPage.values()[savedInstanceState.getInt(STATE_PAGE)];
        }
        // Registered for the fragment's whole life rather than the view's, and removed in
        // onDestroy. Results that arrive while no attempt is running are ignored by the page
        // checks.
        ConnectionManager.getInstance().addConnectionListener(connectionListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_location, container, false);
        pager = (ViewPager) v.findViewById(R.id.wizard_pager);
        backButton = (Button) v.findViewById(R.id.wizard_back_button);
        nextButton = (Button) v.findViewById(R.id.wizard_next_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBack();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNext();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Old pages can exist in the child manager only after a restore, and they must be gone
        // before the adapter is set.
        if (savedInstanceState != null) {
            dropRestoredPages();
        }
        // The pages are child fragments, added to the pager by its id.
        pager.setAdapter(new WizardPagerAdapter(getChildFragmentManager()));
        // Also moves the pager to the restored page; on first creation this is START_PAGE.
        showPage(page);
    }

    /**
     * The pager adds its first page only once it is attached to the window, so that page is
     * prepared afterwards.
     */
    @Override
    public void onStart() {
        super.onStart();
        pager.post(new Runnable() {
            @Override
            public void run() {
                preparePage();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, page.ordinal());
        outState.putBoolean(STATE_ONBOARDING, onboardingMode);
    }

    @Override
    public void onDestroy() {
        // Removing the listener stops new results, and clearing the handler drops results already
        // posted, so no runnable calls showPage after destruction.
        ConnectionManager.getInstance().removeConnectionListener(connectionListener);
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Pages come back from the saved state without their content (PageFragment keeps none), so
     * they are removed and the adapter makes them again. The tags are those StatePagerAdapter
     * gives.
     */
    private void dropRestoredPages() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < WizardPage.values().length; i++) {
            Fragment restored = fm.findFragmentByTag("android:switcher:" + R.id.wizard_pager + ":" + i);
            if (restored != null) {
                transaction.remove(restored);
            }
        }
        transaction.commit();
        // Executing at once finishes the removal before setAdapter runs, so the adapter finds no
        // fragment under those tags and creates fresh pages.
        fm.executePendingTransactions();
    }

    private void showPage(WizardPage newPage) {
        // Page is set before the button and input updates because both read it. preparePage may
        // not find the page's views yet, which the posted call in onStart covers.
        page = newPage;
        pager.setCurrentItem(newPage.ordinal());
        updateButtons();
        preparePage();
    }

    private static boolean isLocatePage(WizardPage p) {
        // Relies on the nine locate pages being declared as one unbroken run in WizardPage, so one
        // range check covers them and ordinal arithmetic steps between them.
        return p.ordinal() >= WizardPage.LOCATE_CODE1_PAGE.ordinal() && p.ordinal() <= WizardPage.LOCATE_CODE9_PAGE.ordinal();
    }

    // The pages shown when pairing failed, including the troubleshooting page.
    private static boolean isFailurePage(WizardPage p) {
        // Same contiguous-range rule as the locate pages: every page declared between these two
        // counts as a failure page.
        return p.ordinal() >= WizardPage.FAILED_NO_NETWORK_PAGE.ordinal() && p.ordinal() <= WizardPage.FAILED_TROUBLESHOOT_PAGE.ordinal();
    }

    /**
     * Where Back leads, or null where there is no way back: at the start, while connecting and
     * once paired.
     */
    private static WizardPage backTarget(WizardPage p) {
        switch (p) {
            case START_PAGE:
            case CONNECTING_PAGE:
            case ENTER_CC_NAME:
            case SUCCESS_PAGE:
            case ENTER_DEVICE_NAME:
                return null;
            case ENTER_CODE_PAGE:
                return WizardPage.LOCATE_CODE9_PAGE;
            default:
                if (isLocatePage(p)) {
                    // A locate page goes back to the page declared just before it in the enum.
                    return WizardPage.values()[p.ordinal() - 1];
                }
                // failure pages and the help video: enter the code again
                return WizardPage.ENTER_CODE_PAGE;
        }
    }

    /**
     * Next's caption follows what onNext does on each page. It reads pair on the code page, try
     * again on the video and save on the name page. On the success page it reads next or done,
     * depending on whether the device name is still to be asked.
     */
    private int nextLabel() {
        switch (page) {
            case ENTER_CODE_PAGE:
                return R.string.wizard_pair;
            case VIDEO:
                return R.string.wizard_try_again;
            case ENTER_CC_NAME:
                return R.string.save;
            case SUCCESS_PAGE:
                return onboardingMode ? R.string.wizard_next : R.string.done;
            case ENTER_DEVICE_NAME:
                return R.string.done;
            default:
                return R.string.wizard_next;
        }
    }

    private void updateButtons() {
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        backButton.setVisibility(backTarget(page) != null ? View.VISIBLE : View.INVISIBLE);
        // On failure pages Back leads to the code page, hence the try-again caption.
        backButton.setText(isFailurePage(page) ? R.string.wizard_try_again : R.string.wizard_back);
        // Next is hidden while connecting, where onNext does nothing.
        nextButton.setVisibility(page == WizardPage.CONNECTING_PAGE ? View.INVISIBLE : View.VISIBLE);
        nextButton.setText(nextLabel());
    }

    /**
     * Wires the inputs of the page shown: the code field takes the keypad's keys (the system
     * keyboard stays hidden), the name fields are prefilled.
     */
    private void preparePage() {
        View root = getView();
        // Also called from a posted runnable, which may run after the view is gone.
        if (root == null) {
            return;
        }
        if (page == WizardPage.ENTER_CODE_PAGE) {
            EditText code = (EditText) root.findViewById(R.id.entercode_edit);
            // A missing field means the pager has not created that page yet; the posted call in
            // onStart covers that case.
            if (code != null) {
                code.setShowSoftInputOnFocus(false);
                code.setOnKeyListener(codeKeyListener);
                code.requestFocus();
            }
        } else if (page == WizardPage.ENTER_CC_NAME) {
            EditText name = (EditText) root.findViewById(R.id.ccname_edit);
            // Only an empty field is filled, so text the user has typed survives the repeated
            // calls from showPage and onStart. selectAll lets typing replace the suggestion.
            if (name != null && name.length() == 0) {
                name.setText(defaultLocationName(PeerController.getSelectedPeerId()));
                name.selectAll();
            }
        } else if (page == WizardPage.ENTER_DEVICE_NAME) {
            EditText name = (EditText) root.findViewById(R.id.device_name_edit);
            if (name != null && name.length() == 0) {
                name.setText(PeerController.getUserDefinedDeviceName());
                name.selectAll();
            }
        }
    }

    /**
     * Prefers the name stored locally for the peer, then the peer's own name. A null peer id, or
     * no name at all, gives an empty field.
     */
    private static String defaultLocationName(String peerId) {
        if (peerId == null) {
            return "";
        }
        String name = PeerRegistry.getLocalName(peerId);
        if (name == null) {
            name = PeerController.getPeerName(peerId);
        }
        return name == null ? "" : name;
    }

    private String readText(int editId) {
        View root = getView();
        EditText edit = root == null ? null : (EditText) root.findViewById(editId);
        // Gives an empty string when the view or the field is missing, and trims the text, so
        // blank input counts as empty for the callers.
        return edit == null ? "" : edit.getText().toString().trim();
    }

    private void onBack() {
        WizardPage target = backTarget(page);
        if (target != null) {
            showPage(target);
        }
    }

    private void onNext() {
        switch (page) {
            case ENTER_CODE_PAGE:
                submitCode();
                break;
            case CONNECTING_PAGE:
                // Nothing to do while connecting; only a pairing result leaves this page.
                break;
            case FAILED_TROUBLESHOOT_PAGE:
                // Troubleshooting leads to the help video, and the video leads back to code entry.
                showPage(WizardPage.VIDEO);
                break;
            case VIDEO:
                showPage(WizardPage.ENTER_CODE_PAGE);
                break;
            case ENTER_CC_NAME:
                String peerId = PeerController.getSelectedPeerId();
                String name = readText(R.id.ccname_edit);
                // The name is saved only with a selected peer and non-empty text, but the wizard
                // moves on either way; a blank field saves nothing and still shows SUCCESS_PAGE.
                if (peerId != null && !name.isEmpty()) {
                    PeerRegistry.setLocalName(peerId, name);
                }
                showPage(WizardPage.SUCCESS_PAGE);
                break;
            case SUCCESS_PAGE:
                if (onboardingMode) {
                    showPage(WizardPage.ENTER_DEVICE_NAME);
                } else {
                    finishWizard();
                }
                break;
            case ENTER_DEVICE_NAME:
                String deviceName = readText(R.id.device_name_edit);
                // A blank device name is not stored, but the wizard still finishes.
                if (!deviceName.isEmpty()) {
                    PeerController.setClientDeviceName(deviceName);
                }
                finishWizard();
                break;
            default:
                // Failure pages other than troubleshooting, which has its own case, all lead to
                // the troubleshooting page.
                if (isFailurePage(page)) {
                    showPage(WizardPage.FAILED_TROUBLESHOOT_PAGE);
                } else {
                    // start and locate steps: one page on; after step 9 comes the code
                    showPage(WizardPage.values()[page.ordinal() + 1]);
                }
                break;
        }
    }

    // An empty code is not sent.
    private void submitCode() {
        // Also guards the Enter-key path. Because showPage moves to CONNECTING_PAGE before
        // connectOtp, a second Enter during the attempt is ignored.
        if (page != WizardPage.ENTER_CODE_PAGE) {
            return;
        }
        String code = readText(R.id.entercode_edit);
        if (code.isEmpty()) {
            return;
        }
        showPage(WizardPage.CONNECTING_PAGE);
        ConnectionManager.getInstance().connectOtp(code);
    }

    private void onPaired() {
        // Runs from the handler, possibly late; a result that arrives when the connecting page is
        // not shown, or after the fragment is detached, is dropped.
        if (page == WizardPage.CONNECTING_PAGE && isAdded()) {
            showPage(WizardPage.ENTER_CC_NAME);
        }
    }

    /**
     * Picks the failure page for the status, as TroubleShootActivity does: cloud or controller,
     * each over Wi-Fi or mobile data.
     */
    private void onPairingFailed(ConnectionManager.ConnectionListener.Status status) {
        if (page != WizardPage.CONNECTING_PAGE || !isAdded()) {
            return;
        }
        // Wi-Fi is checked when the result is handled, not when the attempt started. NO_NETWORK
        // ignores it, and any status not listed ends on FAILED_NO_PEER.
        boolean onWifi = ConnectionManager.isWifiConnected();
        switch (status) {
            case NO_NETWORK:
                showPage(WizardPage.FAILED_NO_NETWORK_PAGE);
                break;
            case NO_CONNECTION_TO_MDG:
                showPage(onWifi ? WizardPage.FAILED_NO_CLOUD_WIFI_PAGE : WizardPage.FAILED_NO_CLOUD_MOBILE_PAGE);
                break;
            case NO_CONNECTION_TO_CC:
                showPage(onWifi ? WizardPage.FAILED_NO_CC_WIFI_PAGE : WizardPage.FAILED_NO_CC_MOBILE_PAGE);
                break;
            default:
                showPage(WizardPage.FAILED_NO_PEER);
                break;
        }
    }

    /**
     * Ends the wizard through the host activity; a host that is not a DoneListener makes this cast
     * throw ClassCastException.
     */
    private void finishWizard() {
        ((DoneListener) getActivity()).onDone();
    }
}
