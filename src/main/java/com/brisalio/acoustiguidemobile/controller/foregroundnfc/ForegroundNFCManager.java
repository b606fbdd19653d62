package com.brisalio.acoustiguidemobile.controller.foregroundnfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;

import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.AdminOptionsLaunchNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.AntiTheftDeactivateNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.EnhancedExperienceLaunchGuideNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.EnhancedExperienceLaunchGuidedVisitorNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.EnhancedExperienceStopGuidedVisitorNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.GroupGuideLaunchReceiverNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.GroupGuideLaunchTransmitterNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.RentalDeviceResetNFCTag;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags.SingleAppModeDeactivateNFCTag;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.PowerConnectionReceiver;
import com.brisalio.util.TristanLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Singleton that routes NFC intents with the "am" scheme to the NFCTag handlers enabled in
 * AMConfig. The AMConfig flags are read once, when the first get() builds the instance.
 */
public class ForegroundNFCManager {
    private static ForegroundNFCManager instance;

    private Set<NFCTag> registeredTags;
    /**
     * Null whenever NFC can't be used: no tags enabled, no adapter, missing permission, or start()
     * not yet called. Every path checks it first, so a null adapter makes the manager do nothing.
     */
    private NfcAdapter nfcAdapter;

    private static final String SCHEME = "am";

    /**
     * Constructor initializes registered list and registers the default NFC tags
     */
    private ForegroundNFCManager() {
        registeredTags = new HashSet<>();
        registerKnownNFCTags();
    }

    public static ForegroundNFCManager get() {
        if (instance == null)
            instance = new ForegroundNFCManager();

        return instance;
    }

    ////////////////////////////////////////////////////////
    // RUNTIME
    ////////////////////////////////////////////////////////

    public void start() {
        TristanLogger.log("ForegroundNFCManager - Initializing.");

        // With nothing registered, no power listener is added and the adapter stays null, so
        // processNFCIntent always returns false.
        if (registeredTags.size() == 0) {
            nfcAdapter = null;
            TristanLogger.log("ForegroundNFCManager - No NFC tags are enabled (Enable them in AMConfig). ForegroundNFCManager will not run.");
            return;
        }

        // listen for power connection changes
        LoaderMediator.get().powerConnectionReceiver.addListener(new PowerConnectionReceiver.Listener() {
            @Override
            public void onPowerConnectionChanged(boolean isPluggedIn) {
                Activity foregroundActivity = AutourApplication.getInstance().getForegroundActivity();
                TristanLogger.log("ForegroundNFCManager - onPowerConnectionChanged() isPluggedIn = " + isPluggedIn + " foregroundActivity valid = " + (foregroundActivity != null));
                // Only unplugging re-enables dispatch here. Plugging in does nothing until the
                // next resume(), which then disables dispatch. In home-menu-only mode this
                // listener never enables anything.
                if (foregroundActivity != null && !isPluggedIn) {

                    if (!AMConfig.getNFCReadTagsOnlyWhenHomeMenuIsOpen()) {
                        TristanLogger.log("ForegroundNFCManager - onPowerConnectionChanged() calling enableForegroundDispatch()");
                        enableForegroundDispatch(foregroundActivity);
                    }
                }
            }

        });

        // The listener above is added before this check, but enableForegroundDispatch returns at
        // once while the adapter is null, so without NFC it has no effect.
        Context context = AutourApplication.getInstance().getApplicationContext();
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter == null || !PermissionUtil.checkSelfPermissions(context, PermissionUtil.PermissionType.NFC)) {
            nfcAdapter = null;
            TristanLogger.log("ForegroundNFCManager - Device has no NFC or app is missing permissions");
        }
    }

    /**
     * Pairs with resume(). Dispatch enabled there has to be turned off before the activity leaves
     * the foreground.
     */
    public void pause(Activity currentActivity) {
        TristanLogger.log("ForegroundNFCManager - Pause called from Activity " + currentActivity.getLocalClassName() + ". Calling disableForegroundDispatch.");
        disableForegroundDispatch(currentActivity);
    }

    public void resume(Activity currentActivity) {
        // While charging, tags are ignored: dispatch is disabled, and in home-menu-only mode NFC
        // itself is switched off. When unplugged, dispatch is enabled for registered activities.
        boolean isPluggedIn = LoaderMediator.get().powerConnectionReceiver.isPluggedIn();
        TristanLogger.log("ForegroundNFCManager - Resume called from Activity " + currentActivity.getLocalClassName() + ". Device plugged in = " + isPluggedIn);
        if (isPluggedIn) {
            disableForegroundDispatch(currentActivity);
        } else {
            enableForegroundDispatch(currentActivity);
        }
    }

    ////////////////////////////////////////////////////////
    // PUBLIC REGISTRATION & PROCESSING
    ////////////////////////////////////////////////////////

    /**
     * Add handler for particular tag
     * @param tag an NFCTag to register
     */
    public void registerNFCTag(NFCTag tag) {
        // NFCTag keeps the default equals, so the same instance added twice is stored once, but
        // two instances of one tag class are both kept.
        registeredTags.add(tag);
    }

    /**
     * Pass an intent into the manager
     * @param intent the Intent to check for NFC and dispatch
     * @return true if this is an NFC intent and NFC is available (whether or not a registered handler took it), false if it is not an NFC intent or NFC is not available
     */
    public boolean processNFCIntent(Intent intent, Activity activity) {
        // Returns true once the intent is NFC and NFC is available, even if no handler matched or
        // the handler returned false. Callers can treat true as "consumed".
        if (nfcAdapter != null && intent != null && intentIsNFC(intent)) {
            TristanLogger.log("ForegroundNFCManager - processNFCIntent() - Received NFC Intent = " + intent.getData());
        } else {
            return false;
        }

        // An intent with no data URI or another scheme skips the loop and still returns true
        // below. The scheme is compared case-sensitively.
        Uri intentUri = intent.getData();
        if (intentUri != null && SCHEME.equals(intentUri.getScheme())) {
            // check registered handlers to see if this intent's scheme is looking for it
            for (NFCTag tag : registeredTags) {
                if (tag.getUriHost().equals(intentUri.getHost())
                        && tag.inActivityClasses(activity.getClass())
                        && tag.getUriPath().equals(intentUri.getLastPathSegment())) {

                    // found a registered handler, pass the intent's URI on to it
                    TristanLogger.log("ForegroundNFCManager - processNFCIntent() - Handing Intent to " + tag.getClass());
                    if (!tag.handleRequest(intentUri, activity)) {
                        TristanLogger.log("ForegroundNFCManager - processNFCIntent() - Warning: NFCTag rejected Intent");
                    }
                    return true;
                }
            }
        }

        TristanLogger.log("ForegroundNFCManager - processNFCIntent() - Intent was NOT handled. Probably not registered or not enabled.");
        return true;
    }


    ////////////////////////////////////////////////////////
    // PRIVATE BUSINESS LOGIC
    ////////////////////////////////////////////////////////

    /**
     * Iterate through known NFCTag URIs to add the registered handlers (namely defined by AMConfig NFC options)
     */
    private void registerKnownNFCTags() {

        // initialize all known NFC tags
        if (AMConfig.getNFCRentalDeviceResetEnabled()) {
            registerNFCTag(new RentalDeviceResetNFCTag());
        }

        // One flag enables all three enhanced.experience tags.
        if (AMConfig.getNFCEnhancedExperienceLaunchEnabled()) {
            registerNFCTag(new EnhancedExperienceLaunchGuideNFCTag());
            registerNFCTag(new EnhancedExperienceLaunchGuidedVisitorNFCTag());
            registerNFCTag(new EnhancedExperienceStopGuidedVisitorNFCTag());
        }

        if (AMConfig.getNFCGroupGuideLaunchEnabled()) {
            registerNFCTag(new GroupGuideLaunchReceiverNFCTag());
            registerNFCTag(new GroupGuideLaunchTransmitterNFCTag());
        }

        if (AMConfig.getNFCAdminOptionsLaunchEnabled()) {
            registerNFCTag(new AdminOptionsLaunchNFCTag());
        }

        if (AMConfig.getNFCAntiTheftDeactivateEnabled()) {
            registerNFCTag(new AntiTheftDeactivateNFCTag());
        }

        if (AMConfig.getNFCSingleAppModeDeactivateEnabled()) {
            registerNFCTag(new SingleAppModeDeactivateNFCTag());
        }
    }

    /**
     * Test whether a given activity's class is in one of the registered handlers for this manager
     * @param foregroundActivityClass the class of the activity you want to test
     * @return true if the activity class is in any one of the registered handlers for this manager
     */
    private boolean activityInRegisteredTags(Class<? extends Activity> foregroundActivityClass) {
        // One tag listing the class is enough. The filter then covers the whole "am" scheme, and
        // host and path are matched later in processNFCIntent.
        for (NFCTag tag : registeredTags) {
            if (tag.inActivityClasses(foregroundActivityClass))
                return true;
        }

        return false;
    }

    /**
     * Create a new PendingIntent for the given Activity class
     * @param activityClass the class of the activity you want to create a PendingIntent for
     * @return the PendingIntent
     */
    private PendingIntent getPendingIntentForActivity(Class<? extends Activity> activityClass) {
        Context context = AutourApplication.getInstance().getApplicationContext();
        // SINGLE_TOP delivers a tag read to the instance already on top instead of starting a new
        // copy. With request code 0, PendingIntents differ only by target class, and
        // FLAG_UPDATE_CURRENT refreshes an existing one.
        Intent intentForCurrentActivity = new Intent(context, activityClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(context, 0, intentForCurrentActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getActivity(context, 0, intentForCurrentActivity, 0);
        }
    }

    /**
     * Enable foreground dispatch for the given activity if NFC is available and the activity is in the registered handlers;
     * asks SGManager to switch NFC on if it is off
     * @param foregroundActivity an Activity from which NFC tags should be detected while in the foreground
     */
    private void enableForegroundDispatch(Activity foregroundActivity) {
        if (nfcAdapter == null || foregroundActivity == null) {
            return;
        }

        // This request is sent before the registration check, so NFC is asked to turn on for any
        // resumed activity while unplugged. The broadcast is asynchronous, and dispatch below is
        // enabled without waiting for it.
        if (!nfcAdapter.isEnabled()) {
            TristanLogger.log("ForegroundNFCManager - NFC OFF, telling SGManager to enable it.");
            startStopNFC(true);
        }

        if (!activityInRegisteredTags(foregroundActivity.getClass())) {
            TristanLogger.log("ForegroundNFCManager - Did not enable Foreground dispatch on Activity " + foregroundActivity.getLocalClassName() + ", it is not registered in any NFC tags");
            return;
        }

        try {
            // A null tech list means only the filters decide. Exceptions, such as the activity not
            // being resumed, are logged and not rethrown.
            nfcAdapter.enableForegroundDispatch(foregroundActivity, getPendingIntentForActivity(foregroundActivity.getClass()), getIntentFilterArray(), null);
            TristanLogger.log("ForegroundNFCManager - Foreground dispatch enabled.");
        } catch (Exception e) {
            TristanLogger.log("ForegroundNFCManager - Error enabling foreground dispatch." + e.getMessage());
        }
    }

    /**
     * @return an IntentFilterArray for identifying NFCTag AM scheme
     */
    private IntentFilter[] getIntentFilterArray() {
        // Only ACTION_NDEF_DISCOVERED with scheme "am" is caught while an activity holds dispatch.
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        ndef.addDataScheme(SCHEME);

        return new IntentFilter[] {
                ndef
        };
    }

    /**
     * Disable foreground dispatch on the given activity
     * @param currentActivity the Activity for which you wish to disable NFC tag detection
     */
    private void disableForegroundDispatch(Activity currentActivity) {
        // if tags should only be read while the home menu is open, turn off NFC altogether
        if (AMConfig.getNFCReadTagsOnlyWhenHomeMenuIsOpen()) {
            // In this mode per-activity dispatch is never disabled. NFC as a whole is switched off
            // instead, and enableForegroundDispatch asks for it back. This runs before the null
            // checks, so it applies even with a null activity.
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                TristanLogger.log("ForegroundNFCManager - disableForegroundDispatch() called with getNFCReadTagsOnlyWhenHomeMenuIsOpen()=true, telling SGManager to disable NFC altogether.");
                startStopNFC(false);
            }
            return;
        }

        if (nfcAdapter == null || currentActivity == null) {
            return;
        }

        try {
            // Errors are logged and not rethrown, so pause() never fails because of NFC.
            nfcAdapter.disableForegroundDispatch(currentActivity);
            TristanLogger.log("ForegroundNFCManager - Foreground dispatch disabled.");
        } catch (Exception e) {
            TristanLogger.log("ForegroundNFCManager - Error disabling foreground dispatch. " + e.getMessage());
        }
    }

    /**
     * Sends a message to SmartGuide Manager to turn NFC on/off
     * @param enabled true to enable NFC, false to disable
     */
    private void startStopNFC(boolean enabled) {
        // Broadcast with no reply read, so callers can't tell whether NFC actually changed state.
        // The extra "nfc" carries "enable" or "disable".
        Intent intent = new Intent("com.ixlano.smartguide.sgmanager.SYSTEM_SETTINGS");
        intent.putExtra("nfc", (enabled) ? "enable" : "disable");
        AutourApplication.getInstance().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * @param intent the Intent object to test
     * @return true if the intent is an NFC intent, false otherwise
     */
    private boolean intentIsNFC(Intent intent) {
        // Any of the three discovery actions counts, so such an intent returns true from
        // processNFCIntent even without an "am" URI.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            return true;
        }
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            return true;
        }
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            return true;
        }

        return false;
    }

}
