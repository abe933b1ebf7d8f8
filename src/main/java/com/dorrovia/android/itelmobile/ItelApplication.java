/*
 * Process-wide startup and service locator. onCreate sets up crash reporting and local file
 * storage, builds one instance of each controller and data provider, and stores itself in a static
 * field. The static getters read those instances through that field, so they only work once
 * onCreate has run. The build flavor is resolved once from BuildConfig into FLAVOR. The
 * connectivity observer is registered at startup and unregistered in onTerminate, and launch and
 * close events are sent to Answers.
 */
package com.dorrovia.android.itelmobile;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dorrovia.android.itelmobile.carrier.CarrierDataProvider;
import com.dorrovia.android.itelmobile.claim.ClaimController;
import com.dorrovia.android.itelmobile.dict.DictionaryDataProvider;
import com.dorrovia.android.itelmobile.gcm.GcmController;
import com.dorrovia.android.itelmobile.messages.SystemMessageController;
import com.dorrovia.android.itelmobile.metadata.MetadataProvider;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.SamplePhotoController;
import com.dorrovia.android.itelmobile.user.UserProfile;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.cache.LocalFilesUtils;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class ItelApplication extends Application {

    private static final ItelLogger log = ItelLogger.getLogger();

    /**
     * Build flavors known to the app; each one carries the label it is matched against.
     */
    public enum Flavor {
        UNKNOWN(""),
            ITEL("ITEL"),
            ICC ("ICC");

        private final String label;
        Flavor(String label) {
            this.label = label;
        }
        public String getName() {
            return label;
        }
        /**
         * Matches without regard to case and falls back to UNKNOWN, so a null or unrecognised
         * label never throws; for example "icc" gives ICC and "XYZ" gives UNKNOWN.
         */
        public static Flavor fromLabel(String label) {
            for(Flavor fl : values()) {
                if (fl.label.equalsIgnoreCase(label)) {
                    return fl;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Resolved once at class initialisation; with BuildConfig.FLAVOR set to "ITEL" this is ITEL,
     * so isICC returns false in this build.
     */
    public static final Flavor FLAVOR = Flavor.fromLabel(BuildConfig.FLAVOR);

    private DictionaryDataProvider dictionaryDataProvider;
    private CarrierDataProvider carrierDataProvider;
    private MetadataProvider metadataProvider;
    private GcmController gcmController;
    private UserProfile userProfile;
    private ClaimController claimController;
    private SystemMessageController systemMessageController;
    private ItelConnectivityManager connectivityManager;
    private SamplePhotoController samplePhotoController;
    /**
     * One list instance for the whole process; setSearchResult refills it in place instead of
     * replacing it.
     */
    private List<Claim> searchResult;

    /**
     * Assigned in onCreate. Every static provider getter below dereferences it, so calling them
     * earlier throws NullPointerException, while getItelApplication and from return null.
     */
    private static ItelApplication mItelApplication;

    public static ItelApplication getItelApplication() {
        return mItelApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers(), new Crashlytics());

        // Assigned before the providers below are built, so any constructor that uses the static
        // getters finds the instance set; getters for providers not yet built still return null at
        // that point.
        mItelApplication = this;
        log.d("Application ITEL Mobile was created");

        // Local files util initializing
        LocalFilesUtils.getInstance().setLocalFileBaseDirUrl(getFilesDir().getAbsolutePath());
        LocalFilesUtils.getInstance().setAssetManager(this.getAssets());
        LocalFilesUtils.getInstance().initDefaultHelpInstance();

        // Initializing the application level code here
        connectivityManager = new ItelConnectivityManager(this);
        // Registering here means connectivity changes are tracked from startup for the life of the
        // process.
        connectivityManager.startObservingConnectivityChanges();
        dictionaryDataProvider = new DictionaryDataProvider(this);
        metadataProvider = new MetadataProvider(this);
        userProfile = new UserProfile(this);
        claimController = new ClaimController(this);
        systemMessageController = new SystemMessageController(this);
        gcmController = new GcmController(this);
        samplePhotoController = new SamplePhotoController(this);
        carrierDataProvider = new CarrierDataProvider(this);
        searchResult = new ArrayList<>();

        // Sends one launch event per process start, tagged with the flavor label and the device
        // make, brand, model and OS level.
        Answers.getInstance().logCustom(new CustomEvent("Version Launch")
                                                .putCustomAttribute("AppFlavor", ItelApplication.FLAVOR.getName())
                                                .putCustomAttribute("Make", Build.MANUFACTURER)
                                                .putCustomAttribute("Brand", Build.BRAND)
                                                .putCustomAttribute("Model", Build.MODEL)
                                                .putCustomAttribute("Device", Build.DEVICE)
                                                .putCustomAttribute("OS", Build.VERSION.SDK_INT)
                                                .putCustomAttribute("OSName", Build.VERSION.CODENAME));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing the secondary dex files here, before onCreate, lets classes outside the main
        // dex load during startup.
        MultiDex.install(this); //allows for more functions to be added to the app
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Unregisters the receiver registered in onCreate; Android does not call onTerminate on
        // production devices, so there the receiver stays registered until the process dies.
        connectivityManager.stopObservingConnectivityChanges();
        Answers.getInstance().logCustom(new CustomEvent("Version Launch")
                                                .putCustomAttribute("CLosed_Gracefully", 1)
                                                );
    }

    /**
     * Returns the stored instance; the context argument is not read.
     */
    public static ItelApplication from(Context context) {
        return mItelApplication;
    }

    public static DictionaryDataProvider getDictionaryDataProvider() {
        return mItelApplication.dictionaryDataProvider;
    }

    public static CarrierDataProvider getCarrierDataProvider() {
        return mItelApplication.carrierDataProvider;
    }

    public static MetadataProvider getMetadataProvider() {
        return mItelApplication.metadataProvider;
    }

    public static ClaimController getClaimController() {
        return mItelApplication.claimController;
    }

    public static GcmController getGcmController() {
        return mItelApplication.gcmController;
    }

    public static SystemMessageController getSystemMessageController() {
        return mItelApplication.systemMessageController;
    }

    public static UserProfile getUserProfile() {
        return mItelApplication.userProfile;
    }

    public static SamplePhotoController getSamplePhotoController() {
        return mItelApplication.samplePhotoController;
    }

    public static List<Claim> getSearchResult() {
        return mItelApplication.searchResult;
    }

    /**
     * Copies into the shared list rather than replacing it, so references obtained earlier from
     * getSearchResult see the new contents. Passing that same list in leaves it empty, because it
     * is cleared before the copy.
     */
    public static void setSearchResult(List<Claim> resultList) {
        List<Claim> listClaim = getSearchResult();
        if (!listClaim.isEmpty()) {
            listClaim.clear();
        }
        listClaim.addAll(resultList);
    }

    public static ItelConnectivityManager getConnectivityManager() {
        return mItelApplication.connectivityManager;
    }

    /**
     * Enum identity comparison; true only when BuildConfig.FLAVOR resolved to ICC.
     */
    public static boolean isICC() {
        return Flavor.ICC == FLAVOR;
    }
}
