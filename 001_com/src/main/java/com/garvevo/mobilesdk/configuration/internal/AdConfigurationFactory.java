package com.garvevo.mobilesdk.configuration.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.LogLevel;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.mediation.admob.AdmobConfiguration;
import com.garvevo.mobilesdk.mediation.greystripe.GreystripeConfiguration;
import com.garvevo.mobilesdk.mediation.millennial.MillennialConfiguration;
import com.garvevo.mobilesdk.mediation.vdopia.VdopiaConfiguration;
import com.garvevo.mobilesdk.model.AdAnimation;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.Gender;
import com.google.ads.AdSize;

/**
 * Factory which calculates the configuration based on default values or the Android Manifest meta-data.
 *
 */
public class AdConfigurationFactory {

    /**
     * Offers logging services.
     */
    private static final LogUtil LOGGER = LogUtil.getInstance(AdConfigurationFactory.class);

    /**
     * Default animation value, just in case it's omitted.
     */
    public final static AdAnimation DEFAULT_ANIMATION = AdAnimation.LEFT_TO_RIGHT;

    /**
     * Property names.
     */
    private final static String GARVEVO_LOGGING = "garvevo-logging";
    private final static String GARVEVO_APPNAME = "garvevo-appname";
    private final static String GARVEVO_DOMAIN = "garvevo-domain";
    private final static String GARVEVO_NETWORK_ID = "garvevo-network-id";
    private final static String GARVEVO_SUBNETWORK_ID = "garvevo-subnetwork-id";
    private final static String GARVEVO_ANIMATION_TYPE = "garvevo-animation-type";
    private final static String GARVEVO_REFRESH_INTERVAL = "garvevo-refresh-interval";
    private final static String ADMOB_CONFIG_ADUNITID = "admob-config-adunitid";
    private final static String ADMOB_CONFIG_TEST_DEVICE = "admob-config-test-device";
    private final static String ADMOB_CONFIG_GENDER = "admob-config-gender";
    private final static String ADMOB_CONFIG_SIZE = "admob-config-size";
    private final static String MILLENNIAL_CONFIG_APID = "millennial-config-apid";
    private final static String MILLENNIAL_CONFIG_KEYWORDS = "millennial-config-keywords";
    private final static String MILLENNIAL_CONFIG_AGE = "millennial-config-age";
    private final static String MILLENNIAL_CONFIG_CHILDREN = "millennial-config-children";
    private final static String MILLENNIAL_CONFIG_EDUCATION = "millennial-config-education";
    private final static String MILLENNIAL_CONFIG_ETHNICITY = "millennial-config-ethnicity";
    private final static String MILLENNIAL_CONFIG_GENDER = "millennial-config-gender";
    private final static String MILLENNIAL_CONFIG_INCOME = "millennial-config-income";
    private final static String MILLENNIAL_CONFIG_POLITICS = "millennial-config-politics";
    private final static String MILLENNIAL_CONFIG_ORIENTATION = "millennial-config-orientation";
    private final static String MILLENNIAL_CONFIG_MARITAL = "millennial-config-marital";
    private final static String MILLENNIAL_CONFIG_ZIP = "millennial-config-zip";
    private final static String MILLENNIAL_CONFIG_HEIGHT = "millennial-config-height";
    private final static String MILLENNIAL_CONFIG_WIDTH = "millennial-config-width";
    private final static String MILLENNIAL_CONFIG_ADTYPE = "millennial-config-adtype";
    private final static String ADMOB_TEST_EMULATOR = "TEST_EMULATOR";
    private static final String GREYSTRIPE_APP_ID = "greystripe-app-id";
    private static final String VDOPIA_CONFIG_APIKEY = "vdopia-config-apikey";

    /**
     * Creates the Ad Configuration based on the data in the Android Manifest file.
     * 
     * @param context
     *            Context needed from Android to read the Android Application's context.
     * @return creates and returns the AdConfiguration based on the data found in the AndroidManifest file.
     */
    public static AdConfiguration createAdConfiguration(Context context) {
        ApplicationInfo applicationInfo;
        AdConfiguration configuration;

        try {
            // Without GET_META_DATA the returned ApplicationInfo has a null metaData, and every
            // manifest setting would be ignored.
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

        } catch (NameNotFoundException e) {
            // There is something serious wrong with the integration.
            throw new IllegalStateException("Cannot read the application metadata from the Android Manifest file.");
        }

        Bundle metaData = applicationInfo.metaData;
        // With no meta-data at all, only the name, animation and refresh interval are set. The log
        // level is left unchanged and no mediation configuration is built, even when those SDK
        // classes are present.
        if (metaData == null) {
            // No meta-data at all: use the application label and the defaults.
            configuration = new AdConfiguration(setDefaultApplicationName(context, applicationInfo));
            setDefaultAnimation(configuration);
            setDefaultRefreshInterval(configuration);
            return configuration;
        }

        // Application Name.
        String applicationName = metaData.getString(GARVEVO_APPNAME);
        if (applicationName == null) {
            applicationName = setDefaultApplicationName(context, applicationInfo);
            if (applicationName != null) {
                // This warning is emitted before the manifest log level is applied further down,
                // so it obeys the level LogUtil had before this call.
                LOGGER.w("Using the label of the application for the " + GARVEVO_APPNAME
                        + ". To override this, please provide a value in the Android Manifest file.");
            }
        }
        if (applicationName == null) {
            throw new IllegalStateException("Please provide a value for the " + GARVEVO_APPNAME
                    + " in the Android Manifest file.");
        }

        // Now we have the application name.
        configuration = new AdConfiguration(applicationName);

        // Log level.
        String logLevelText = metaData.getString(GARVEVO_LOGGING);
        // When absent, nothing is set here, so LogUtil keeps whatever level it already had.
        if (logLevelText == null) {
            LOGGER.w("No Log Level was defined in the Android Manifest file. Logs will be turned off.");
        } else {
            try {
                // Matching ignores case, so "debug" and "DEBUG" give the same level. Upper-casing
                // uses the default locale.
                LogLevel logLevel = LogLevel.valueOf(logLevelText.toUpperCase());
                LogUtil.setLogLevel(logLevel);
            } catch (Exception e) {
                LOGGER.w("Incorrect Log Level (" + logLevelText
                        + ") was defined in the Android Manifest file. Logging will be turned off. ");
                LogUtil.setLogLevel(LogLevel.OFF);
            }
        }

        // The domain of the Ad Tech server.
        String domain = metaData.getString(GARVEVO_DOMAIN);
        if (domain == null) {
            LOGGER.w("Please provide a value for " + GARVEVO_DOMAIN + " in the Android Manifest file.");
        } else {
            configuration.setDomain(domain);
        }

        // The network ID.
        int networkId = metaData.getInt(GARVEVO_NETWORK_ID, -1);
        if (networkId == -1) {
            LOGGER.w("Please provide a value for " + GARVEVO_NETWORK_ID + " in the Android Manifest file.");
        } else {
            configuration.setNetworkId(networkId);
        }

        // The sub-network ID.
        int subNetworkId = metaData.getInt(GARVEVO_SUBNETWORK_ID, -1);
        if (subNetworkId == -1) {
            LOGGER.w("Please provide a value for " + GARVEVO_SUBNETWORK_ID + " in the Android Manifest file.");
        } else {
            configuration.setSubnetworkId(subNetworkId);
        }

        // The animation type.
        String animationText = metaData.getString(GARVEVO_ANIMATION_TYPE);
        AdAnimation animation = null;
        if (animationText == null) {
            LOGGER.w("Please provide a value for " + GARVEVO_ANIMATION_TYPE + " in the Android Manifest file.");
        } else {
            try {
                animation = AdAnimation.valueOf(animationText.toUpperCase());
            } catch (IllegalArgumentException e) {
                // Unknown names fall back to the default animation below.
            }
        }
        // A null animation covers both cases: the key is absent, or the name is unknown.
        if (animation == null) {
            LOGGER.w(animationText + " is not a valid " + GARVEVO_ANIMATION_TYPE + " value. Using the default value: "
                    + DEFAULT_ANIMATION);
            setDefaultAnimation(configuration);
        } else {
            configuration.setAdAnimation(animation);
        }

        // The interval of the ad refresh in seconds.
        int refreshInterval = metaData.getInt(GARVEVO_REFRESH_INTERVAL, -50);
        if (refreshInterval == -50) {
            LOGGER.w("Please provide a value for " + GARVEVO_REFRESH_INTERVAL + " in the Android Manifest file. "
                    + "Using the default value: " + RefreshIntervalValidator.DEFAULT_REFRESH_INTERVAL);
            setDefaultRefreshInterval(configuration);
        } else {
            configuration.setRefreshInterval(refreshInterval);
        }

        // If AdMob SDK is added to the project, read the information and set it in the configuration.
        if (hasAdmobSDK()) {
            AdmobConfiguration admobConfiguration = getAdmobConfiguration(metaData);
            configuration.setAdmobConfiguration(admobConfiguration);
        }

        // If Millennial SDK is added to the project, read the information and set it in the configuration.
        if (hasMillenialSDK()) {
            MillennialConfiguration millennialConfiguration = getMillenialConfiguration(metaData);
            configuration.setMillennialConfiguration(millennialConfiguration);
        }
        
        // If the Greystripe SDK is present, initialize the Greystripe configuration object.
        if (hasGreystripeConfiguration(metaData)) {
            GreystripeConfiguration greystripeConfiguration = getGreystripeConfiguration(metaData);
            configuration.setGreystripeConfiguration(greystripeConfiguration);
        }
        
        // If Vdopia SDK is added to the project, read the information and set it in the configuration.
        if (hasVdopiaSDK()) {
            VdopiaConfiguration vdopiaConfiguration = getVdopiaConfiguration(metaData);
            configuration.setVdopiaConfiguration(vdopiaConfiguration);
        }

        return configuration;
    }

    /**
     * Returns a AdMob configuration object.
     * 
     * @param metaData
     *            collection of all name-value pairs set in the AndroidManifest file.
     * @return new AdMob configuration.
     */
    private static AdmobConfiguration getAdmobConfiguration(Bundle metaData) {
        AdmobConfiguration result = new AdmobConfiguration();

        String adUnitId = metaData.getString(ADMOB_CONFIG_ADUNITID);
        result.setAdUnitId(adUnitId);

        String testDevice = metaData.getString(ADMOB_CONFIG_TEST_DEVICE);
        if (testDevice != null) {
            // For the value TEST_EMULATOR, the AdMob emulator constant is registered and the
            // literal text is also added as a device id. Any other value is added only as a device
            // id.
            if (ADMOB_TEST_EMULATOR.equals(testDevice)) {
                result.getAdRequest().addTestDevice(AdRequest.TEST_EMULATOR);
            }
            result.getAdRequest().addTestDevice(testDevice);
        }

        String size = metaData.getString(ADMOB_CONFIG_SIZE);
        // Matching is exact and case-sensitive. An absent or unrecognised size leaves the
        // AdmobConfiguration's own size untouched.
        if ("BANNER".equals(size)) {
            result.setAdSize(AdSize.BANNER);
        }
        if ("IAB_BANNER".equals(size)) {
            result.setAdSize(AdSize.IAB_BANNER);
        }
        if ("IAB_LEADERBOARD".equals(size)) {
            result.setAdSize(AdSize.IAB_LEADERBOARD);
        }
        if ("IAB_MRECT".equals(size)) {
            result.setAdSize(AdSize.IAB_MRECT);
        }

        String gender = metaData.getString(ADMOB_CONFIG_GENDER);
        if (gender != null) {
            // Gender names are case-sensitive, unlike the log level and animation. An unknown name
            // throws IllegalArgumentException out of createAdConfiguration.
            Gender valueOf = Gender.valueOf(gender);
            if (valueOf != null) {
                result.getAdRequest().setGender(valueOf);
            }
        }

        return result;
    }
    
    /**
     * Returns a Greystripe configuration object.
     * @param metaData
     *            collection of all name-value pairs set in the AndroidManifest file.
     * @return new Greystripe configuration.
     */
    private static GreystripeConfiguration getGreystripeConfiguration(Bundle metaData) {
        GreystripeConfiguration result = new GreystripeConfiguration();
        
        String applicationId = metaData.getString(GREYSTRIPE_APP_ID);
        result.setApplicationId(applicationId);
        
        
        return result;
    }

    /**
     * Returns a Millennial configuration object.
     * 
     * @param metaData
     *            collection of all name-value pairs set in the AndroidManifest file.
     * @return new Millennial configuration.
     */
    private static MillennialConfiguration getMillenialConfiguration(Bundle metaData) {
        MillennialConfiguration result = new MillennialConfiguration();

        // Numeric manifest values arrive as Integer, so get() with a type check is used instead of
        // getString(). android:value="12345" arrives as Integer 12345 and is stored as "12345".
        Object apid = metaData.get(MILLENNIAL_CONFIG_APID);
        if (apid != null) {
            if (apid instanceof String) {
                result.setApid((String) apid);
            } else if (apid instanceof Integer) {
                Integer integerApid = (Integer) apid;
                // An Integer apid of 0 is skipped, so the apid stays unset.
                if (integerApid != null && integerApid != 0) {
                    result.setApid(integerApid + "");
                }
            } else {
                LOGGER.w("Ignoring value set for " + MILLENNIAL_CONFIG_APID + " because the value is invalid.");
            }

        }

        // Read the ad type or set a default ad type.
        String adType = metaData.getString(MILLENNIAL_CONFIG_ADTYPE);
        if (adType != null) {
            result.setAdType(adType);
        } else {
            // Used when no ad type is given in the manifest.
            result.setAdType("MMBannerAdBottom");
        }

        // Gather all information that can be String or Integer.
        Object age = metaData.get(MILLENNIAL_CONFIG_AGE);
        if (age != null) {
            if (age instanceof String) {
                result.setAge((String) age);
            } else if (age instanceof Integer) {
                Integer integer = (Integer) age;
                if (integer != null) {
                    result.setAge(integer + "");
                }
            } else {
                LOGGER.w("Ignoring value set for " + MILLENNIAL_CONFIG_AGE + " because the value is invalid.");
            }

        }
        // These keys are read only as strings. Bundle.getString returns null for a numeric
        // manifest value, so for example children="2" is silently not set.
        String children = metaData.getString(MILLENNIAL_CONFIG_CHILDREN);
        if (children != null) {
            result.setChildren(children);
        }
        String education = metaData.getString(MILLENNIAL_CONFIG_EDUCATION);
        if (education != null) {
            result.setEducation(education);
        }
        String ethnicity = metaData.getString(MILLENNIAL_CONFIG_ETHNICITY);
        if (ethnicity != null) {
            result.setEthnicity(ethnicity);
        }
        String gender = metaData.getString(MILLENNIAL_CONFIG_GENDER);
        if (gender != null) {
            result.setGender(gender);
        }
        Object height = metaData.get(MILLENNIAL_CONFIG_HEIGHT);
        if (height != null) {
            if (height instanceof String) {
                result.setHeight((String) height);
            } else if (height instanceof Integer) {
                Integer integer = (Integer) height;
                if (integer != null) {
                    result.setHeight(integer + "");
                }
            } else {
                LOGGER.w("Ignoring value set for " + MILLENNIAL_CONFIG_HEIGHT + " because the value is invalid.");
            }

        }
        Object width = metaData.get(MILLENNIAL_CONFIG_WIDTH);
        if (width != null) {
            if (width instanceof String) {
                result.setWidth((String) width);
            } else if (width instanceof Integer) {
                Integer integer = (Integer) width;
                if (integer != null) {
                    result.setWidth(integer + "");
                }
            } else {
                LOGGER.w("Ignoring value set for " + MILLENNIAL_CONFIG_WIDTH + " because the value is invalid.");
            }
        }
        Object income = metaData.get(MILLENNIAL_CONFIG_INCOME);
        if (income != null) {
            if (income instanceof String) {
                result.setIncome((String) income);
            } else if (income instanceof Integer) {
                Integer integer = (Integer) income;
                if (integer != null) {
                    result.setIncome(integer + "");
                }
            } else {
                LOGGER.w("Ignoring value set for " + MILLENNIAL_CONFIG_INCOME + " because the value is invalid.");
            }
        }

        String keywords = metaData.getString(MILLENNIAL_CONFIG_KEYWORDS);
        if (keywords != null) {
            result.setKeywords(keywords);
        }
        String marital = metaData.getString(MILLENNIAL_CONFIG_MARITAL);
        if (marital != null) {
            result.setMarital(marital);
        }
        String orientation = metaData.getString(MILLENNIAL_CONFIG_ORIENTATION);
        if (orientation != null) {
            result.setOrientation(orientation);
        }
        String politics = metaData.getString(MILLENNIAL_CONFIG_POLITICS);
        if (politics != null) {
            result.setPolitics(politics);
        }

        Object zip = metaData.get(MILLENNIAL_CONFIG_ZIP);
        if (zip != null) {
            if (zip instanceof String) {
                result.setZipCode((String) zip);
            } else if (zip instanceof Integer) {
                Integer integer = (Integer) zip;
                if (integer != null) {
                    result.setZipCode(integer + "");
                }
            } else {
                LOGGER.w("Ignoring value set for " + MILLENNIAL_CONFIG_ZIP + " because the value is invalid.");
            }

        }

        return result;
    }

    /**
     * Returns a Vdopia configuration object.
     * 
     * @param metaData
     *            collection of all name-value pairs set in the AndroidManifest file.
     * @return new Vdopia configuration, or null if no API key is set.
     */
    private static VdopiaConfiguration getVdopiaConfiguration(Bundle metaData) {
        VdopiaConfiguration result = new VdopiaConfiguration();

        String apiKey = metaData.getString(VDOPIA_CONFIG_APIKEY);
        // A configuration is returned only when an API key exists; otherwise the result is null.
        if (apiKey != null) {
            result.setVdopiaKey(apiKey);
            return result;
        }

        return null;
    }

    /**
     * Determines if Admob SDK is added to the Android Project.
     * 
     * @return true if Admob SDK is added to the Android Project, false otherwise.
     */
    private static boolean hasAdmobSDK() {
        Class<?> admobClass;
        try {
            // The class is looked up by name so that AdMob settings are read only when its classes
            // are on the classpath. A ClassNotFoundException means false.
            admobClass = Class.forName("com.google.ads.AdView");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return admobClass != null;
    }
    
    /**
     * Determines if a Greystripe configuration is present.
     * 
     * @return true if the Greystripe SDK exists in the project, false otherwise.
     */
    private static boolean hasGreystripeConfiguration(Bundle metaData) {
        Class<?> greystripeClass;
        try {
            // The metaData argument is not read. Only the class lookup decides the result.
            greystripeClass = Class.forName("com.greystripe.android.sdk.BannerView");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return greystripeClass != null;
    }

    /**
     * Determines if Millennial SDK is added to the Android Project.
     * 
     * @return true if Millennial SDK is added to the Android Project, false otherwise.
     */
    private static boolean hasMillenialSDK() {
        Class<?> mmSDKClass;
        try {
            mmSDKClass = Class.forName("com.millennialmedia.android.MMAdView");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return mmSDKClass != null;
    }

    /**
     * Determines if Vdopia SDK is added to the Android Project.
     * 
     * @return true if Vdopia SDK is added to the Android Project, false otherwise.
     */
    private static boolean hasVdopiaSDK() {
        Class<?> vdopiaClass;
        try {
            vdopiaClass = Class.forName("com.vdopia.client.android.VDO");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return vdopiaClass != null;
    }

    /**
     * Sets the default animation to the configuration.
     * 
     * @param configuration
     *            Ad Tech Configuration.
     */
    private static void setDefaultAnimation(AdConfiguration configuration) {
        configuration.setAdAnimation(DEFAULT_ANIMATION);
    }

    /**
     * Gets the application label to use as default application name.
     * 
     * @param context
     *            to provide the application context needed to get access to that name.
     * @param applicationInfo
     *            Android Application info.
     * @return application name as default in case nothing was specified in the configuration file.
     */
    private static String setDefaultApplicationName(Context context, ApplicationInfo applicationInfo) {
        // The label is resolved through the PackageManager each time. The result is used as the
        // application name whenever garvevo-appname is missing.
        return context.getPackageManager().getApplicationLabel(applicationInfo).toString();
    }

    /**
     * Sets the default refresh interval in case nothing was specified.
     * 
     * @param configuration
     *            Ad Tech Configuration.
     */
    private static void setDefaultRefreshInterval(AdConfiguration configuration) {
        // This is the same default that the validator applies to a null interval.
        configuration.setRefreshInterval(RefreshIntervalValidator.DEFAULT_REFRESH_INTERVAL);
    }

}
