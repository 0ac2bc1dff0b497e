/*
 * Builds an AdConfiguration for the running app from the meta-data entries of its Android
 * manifest, read through PackageManager with GET_META_DATA. createAdConfiguration first reads the
 * core keys: application name, log level, domain, network ids, animation, refresh interval and
 * browser flag. Then, for each optional ad SDK whose marker class loads by reflection, it hands
 * the same metadata Bundle to a per-network builder and attaches the result. The application name,
 * refresh interval and, for an unknown value, the animation fall back to defaults, while most
 * other missing keys leave their setter uncalled. A present log level key also changes the global
 * GarvevoLogger level as a side effect.
 */
package com.garvevo.mobilesdk.configuration.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.GarvevoLogLevel;
import com.garvevo.mobilesdk.log.GarvevoLogger;
import com.garvevo.mobilesdk.mediation.admob.AdmobConfiguration;
import com.garvevo.mobilesdk.mediation.greystripe.GreystripeConfiguration;
import com.garvevo.mobilesdk.mediation.millennial.MillennialConfiguration;
import com.garvevo.mobilesdk.mediation.vdopia.VdopiaConfiguration;
import com.garvevo.mobilesdk.model.AdAnimation;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;

/**
 * Factory for creating AdConfiguration objects.
 * Factory will extract the settings from the provided Android Manifest file.
 * 
 */
public class AdConfigurationFactory {
	

	private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(AdConfigurationFactory.class);
	/**
	 * Applied when the manifest has no meta-data at all, or when the configured animation name
	 * matches no AdAnimation constant.
	 */
	public static final AdAnimation DEFAULT_ANIMATION = AdAnimation.LEFT_TO_RIGHT;
	
	//GARVEVO configurations
	private static final String GARVEVO_APPNAME = "garvevo-appname";
	/**
	 * Each constant is the android:name of a meta-data element in the application's manifest
	 * entry, and values are looked up by these exact, case-sensitive strings.
	 */
	private static final String GARVEVO_LOGGING = "garvevo-logging";
	private static final String GARVEVO_DOMAIN = "garvevo-domain";
	/**
	 * Read with getInt and a -1 marker, so a declared value of -1 is treated exactly like a
	 * missing key; the subnetwork id below works the same way.
	 */
	private static final String GARVEVO_NETWORK_ID = "garvevo-network-id";
	private static final String GARVEVO_SUBNETWORK_ID = "garvevo-subnetwork-id";
	private static final String GARVEVO_ANIMATION_TYPE = "garvevo-animation-type";
	/**
	 * Read with getInt, so a value stored as text makes Bundle return the default -50, and the
	 * default refresh interval is applied instead.
	 */
	private static final String GARVEVO_REFRESH_INTERVAL = "garvevo-refresh-interval";	
	/**
	 * Read with getBoolean defaulting to true, so landing pages open through the browser unless
	 * the manifest sets this to false.
	 */
	private static final String GARVEVO_OPEN_LANDING_PAGES_THROUGH_BROWSER = "garvevo-open-landing-pages-through-browser";	

	//Admob configurations
	private static final String ADMOB_CONFIG_ADUNITID = "admob-config-adunitid";
	private static final String ADMOB_CONFIG_SIZE = "admob-config-size";	
	private static final String ADMOB_CONFIG_TEST_DEVICE = "admob-config-test-device";
	/**
	 * Not a manifest key but a special value of admob-config-test-device that also registers the
	 * emulator as a test device.
	 */
	private static final String ADMOB_TEST_EMULATOR = "TEST_EMULATOR";	
	private static final String ADMOB_CONFIG_GENDER = "admob-config-gender";	

	//Greystripe configurations
	private static final String GREYSTRIPE_APP_ID = "greystripe-app-id";

	
	//Millennial configurations
	private static final String MILLENNIAL_CONFIG_APID = "millennial-config-apid";
	/**
	 * Read only as a String; when it is absent the adtype falls back to MMBannerAdBottom.
	 */
	private static final String MILLENNIAL_CONFIG_ADTYPE = "millennial-config-adtype";
	/**
	 * Age, height, width, income and zip may be given as text or as a number, because the manifest
	 * stores numeric values as Integer; both forms end up as strings.
	 */
	private static final String MILLENNIAL_CONFIG_AGE = "millennial-config-age";	
	private static final String MILLENNIAL_CONFIG_CHILDREN = "millennial-config-children";
	private static final String MILLENNIAL_CONFIG_EDUCATION = "millennial-config-education";
	private static final String MILLENNIAL_CONFIG_ETHNICITY = "millennial-config-ethnicity";
	private static final String MILLENNIAL_CONFIG_GENDER = "millennial-config-gender";	
	private static final String MILLENNIAL_CONFIG_HEIGHT = "millennial-config-height";
	private static final String MILLENNIAL_CONFIG_WIDTH = "millennial-config-width";	
	private static final String MILLENNIAL_CONFIG_INCOME = "millennial-config-income";
	private static final String MILLENNIAL_CONFIG_KEYWORDS = "millennial-config-keywords";
	private static final String MILLENNIAL_CONFIG_MARITAL = "millennial-config-marital";
	private static final String MILLENNIAL_CONFIG_ORIENTATION = "millennial-config-orientation";
	private static final String MILLENNIAL_CONFIG_POLITICS = "millennial-config-politics";
	private static final String MILLENNIAL_CONFIG_ZIP = "millennial-config-zip";

	//Vdopia configurations
	private static final String VDOPIA_CONFIG_APIKEY = "vdopia-config-apikey";
	
	/**
	 * Returns a new configuration on each call and never returns null. Throws
	 * IllegalStateException when the package metadata cannot be read or when no application name
	 * can be found.
	 */
	public static AdConfiguration createAdConfiguration(Context context)  {
		Bundle metaData = null;
		ApplicationInfo ai = null;
		try {
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Cannot read the application metadata from the Android Manifest file.");
		}
		metaData = ai.metaData;
		// With no meta-data at all, only the label, the default animation and the default refresh
		// interval are set; the log level stays as it is and no SDK configuration is attached.
		if(metaData==null){
			String appName = setDefaultApplicationName(context, ai);
			AdConfiguration adConfiguration = new AdConfiguration(appName);
			setDefaultAnimation(adConfiguration);
			setDefaultRefreshInterval(adConfiguration);
			return adConfiguration;
		}
		//application name - mandatory
		String appName = metaData.getString(GARVEVO_APPNAME);
		if(appName==null){
			appName = setDefaultApplicationName(context, ai);
			
			if( appName != null )
				LOGGER.w("Using the label of the application for the " + GARVEVO_APPNAME + ". To override this, please provide a value in the Android Manifest file.");
	
		}
		// Stops construction if neither the key nor the label produced a name, so every returned
		// configuration carries a name.
		if(appName==null){
			throw new IllegalStateException("Please provide a value for the " + GARVEVO_APPNAME + " in the Android Manifest file.");
		}
		AdConfiguration adConfiguration = new AdConfiguration(appName);
		//log level
		String logLevelString = metaData.getString(GARVEVO_LOGGING);
		// The logger level is not changed here, so it keeps whatever GarvevoLogger already holds.
		if(logLevelString==null){
			LOGGER.w("No Log Level was defined in the Android Manifest file. Logs will be turned off.");
		}else{
			try {
				// The name is upper-cased before the enum lookup, so "warn" is looked up as
				// "WARN".
				GarvevoLogLevel logLevel =  GarvevoLogLevel.valueOf(logLevelString.toUpperCase());
				GarvevoLogger.setLogLevel(logLevel);
			} catch (Exception e) {
				// Any lookup failure switches logging off globally instead of keeping the current
				// level. The warning is written before the level drops to OFF, so it is still
				// filtered by the previous level.
				LOGGER.w("Incorrect Log Level (" + logLevelString  + ") was defined in the Android Manifest file. Logging will be turned off. ");
				GarvevoLogger.setLogLevel(GarvevoLogLevel.OFF);
			}
		}		
		//domain
		String domain = metaData.getString(GARVEVO_DOMAIN);
		// When the key is absent, setDomain is not called.
		if(domain!=null){
			adConfiguration.setDomain(domain);
		}
		//network id
		int networkId = metaData.getInt(GARVEVO_NETWORK_ID, -1);
		if(networkId!=-1){
			adConfiguration.setNetworkId(networkId);
		}	
		//subnetwork id
		int subnetworkId = metaData.getInt(GARVEVO_SUBNETWORK_ID, -1);
		if(subnetworkId!=-1){
			adConfiguration.setSubnetworkId(subnetworkId);			
		}	
		//animation type
		String animationString = metaData.getString(GARVEVO_ANIMATION_TYPE);
		AdAnimation animation = null;
		// When the key is missing, no animation is set here at all, unlike the no-metadata path,
		// which applies DEFAULT_ANIMATION.
		if(animationString!=null){
			try {
				// Upper-casing lets "left_to_right" match LEFT_TO_RIGHT. An unknown name throws
				// IllegalArgumentException, which is caught below and turned into the default with
				// a warning.
				animation = AdAnimation.valueOf(animationString.toUpperCase());
			} catch (IllegalArgumentException e) {
				animation = null;
			}
			if(animation==null){
				LOGGER.w(animationString + " is not a valid " + GARVEVO_ANIMATION_TYPE + " value. Using the default value: "+ DEFAULT_ANIMATION);
				setDefaultAnimation(adConfiguration);
			}else{
				adConfiguration.setAdAnimation(animation);			
			}
		}	
		//refresh interval
		int refreshInterval = metaData.getInt(GARVEVO_REFRESH_INTERVAL, -50);
		// -50 marks a missing or non-integer key and selects DEFAULT_REFRESH_INTERVAL (30), so a
		// declared -50 also yields 30. Any other value, including 0, negatives and values above
		// 3600, is passed to setRefreshInterval unchanged at this call; for example, 10 is passed
		// as 10.
		if(refreshInterval==-50){
			setDefaultRefreshInterval(adConfiguration);			
		}else{
			adConfiguration.setRefreshInterval(refreshInterval);			
		}
		//browser
		boolean openLandingPagesInBrowser = metaData.getBoolean(GARVEVO_OPEN_LANDING_PAGES_THROUGH_BROWSER, true);
		adConfiguration.setOpenLandingPagesThroughBrowser(openLandingPagesInBrowser);

		// Each SDK block runs only if its marker class can be loaded, so in a build without that
		// library its setter is never called, even if its keys are present.
		if(hasAdmobSDK()){
			AdmobConfiguration admobConfiguration = getAdmobConfiguration(metaData);
			adConfiguration.setAdmobConfiguration(admobConfiguration);
		}
		if(hasMillenialSDK()){
			MillennialConfiguration millenialConfiguration = getMillenialConfiguration(metaData);
			adConfiguration.setMillennialConfiguration(millenialConfiguration);
		}
		// This check depends only on whether the BannerView class loads; the Bundle argument is
		// not read.
		if(hasGreystripeConfiguration(metaData)){
			GreystripeConfiguration greystripeConfiguration = getGreystripeConfiguration(metaData);
			adConfiguration.setGreystripeConfiguration(greystripeConfiguration);
		}
		if(hasVdopiaSDK()){
			// getVdopiaConfiguration returns null without an api key, and that null reaches the
			// setter unchanged.
			VdopiaConfiguration vdopiaConfiguration = getVdopiaConfiguration(metaData);
			adConfiguration.setVdopiaConfiguration(vdopiaConfiguration);
		}
		return adConfiguration;
	}

	/**
	 * Builds the configuration only when the api key is present as a String; otherwise it returns
	 * null.
	 */
	private static VdopiaConfiguration getVdopiaConfiguration(Bundle metaData) {
		VdopiaConfiguration vdopiaConfiguration = new VdopiaConfiguration();
		//apiKey
		String apiKey = metaData.getString(VDOPIA_CONFIG_APIKEY);
		if(apiKey!=null){
			vdopiaConfiguration.setVdopiaKey(apiKey);
		}else{
			return null;
		}
		return vdopiaConfiguration;
	}

	/**
	 * Class.forName either returns a non-null Class or throws, so the result is true only when the
	 * class is on the classpath. Loading also initialises the class, and only
	 * ClassNotFoundException is caught. The three checks below follow the same pattern.
	 */
	private static boolean hasAdmobSDK(){
		Class clazz = null;;
		try {
			clazz = Class.forName("com.google.ads.AdView");
			return clazz!=null;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
	
	private static boolean hasGreystripeConfiguration(Bundle metaData){
		Class clazz = null;;
		try {
			clazz = Class.forName("com.greystripe.android.sdk.BannerView");
			return clazz!=null;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
	
	private static boolean hasMillenialSDK(){
		Class clazz = null;;
		try {
			clazz = Class.forName("com.millennialmedia.android.MMAdView");
			return clazz!=null;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
	
	private static boolean hasVdopiaSDK(){
		Class clazz = null;;
		try {
			clazz = Class.forName("com.vdopia.client.android.VDO");
			return clazz!=null;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Reads every Millennial key into a fresh MillennialConfiguration. String-only keys are set
	 * when present; mixed keys accept String or Integer and warn on any other stored type, such as
	 * Float or Boolean.
	 */
	private static MillennialConfiguration getMillenialConfiguration(Bundle metaData){
		MillennialConfiguration millenialConfiguration = new MillennialConfiguration();
		Object obj = null;
		
		//apid
		obj = metaData.get(MILLENNIAL_CONFIG_APID);
		if(obj!=null){
			if(obj instanceof String) {
				millenialConfiguration.setApid((String)obj);				
			} else if (obj instanceof Integer) {
				Integer apid = (Integer)obj;
				// An integer apid of 0 is skipped without a warning, while the other numeric keys
				// below accept 0 and store "0".
				if(apid!=null && apid != 0){
					millenialConfiguration.setApid(apid+"");
				}
			}else{
				LOGGER.w("Ignoring value set for " + MILLENNIAL_CONFIG_APID + " because the value is invalid.");
			}
		}
		//adType
		String adType = metaData.getString(MILLENNIAL_CONFIG_ADTYPE);
		if(adType!=null){
			millenialConfiguration.setAdType(adType);
		}else{
			millenialConfiguration.setAdType("MMBannerAdBottom");
		}
		//age
		obj = metaData.get(MILLENNIAL_CONFIG_AGE);
		if(obj!=null){
			if(obj instanceof String) {
				millenialConfiguration.setAge((String)obj);				
			} else if (obj instanceof Integer) {
				Integer age = (Integer)obj;
				if(age!=null){
					millenialConfiguration.setAge(age+"");
				}
			}else{
				LOGGER.w("Ignoring value set for " + MILLENNIAL_CONFIG_AGE + " because the value is invalid.");
			}
		}
		//children
		String children = metaData.getString(MILLENNIAL_CONFIG_CHILDREN);
		if(children!=null){
			millenialConfiguration.setChildren(children);
		}
		//education
		String education = metaData.getString(MILLENNIAL_CONFIG_EDUCATION);
		if(education!=null){
			millenialConfiguration.setEducation(education);
		}
		//ethnicity
		String ethnicity = metaData.getString(MILLENNIAL_CONFIG_ETHNICITY);
		if(ethnicity!=null){
			millenialConfiguration.setEthnicity(ethnicity);
		}
		//gender
		String gender = metaData.getString(MILLENNIAL_CONFIG_GENDER);
		if(gender!=null){
			millenialConfiguration.setGender(gender);
		}
		//height
		obj = metaData.get(MILLENNIAL_CONFIG_HEIGHT);
		if(obj!=null){
			if(obj instanceof String) {
				millenialConfiguration.setHeight((String)obj);				
			} else if (obj instanceof Integer) {
				Integer height = (Integer)obj;
				if(height!=null){
					millenialConfiguration.setHeight(height+"");
				}
			}else{
				LOGGER.w("Ignoring value set for " + MILLENNIAL_CONFIG_HEIGHT + " because the value is invalid.");
			}
		}
		//width
		obj = metaData.get(MILLENNIAL_CONFIG_WIDTH);
		if(obj!=null){
			if(obj instanceof String) {
				millenialConfiguration.setWidth((String)obj);				
			} else if (obj instanceof Integer) {
				Integer width = (Integer)obj;
				if(width!=null){
					millenialConfiguration.setWidth(width+"");
				}
			}else{
				LOGGER.w("Ignoring value set for " + MILLENNIAL_CONFIG_WIDTH + " because the value is invalid.");
			}
		}
		//income
		obj = metaData.get(MILLENNIAL_CONFIG_INCOME);
		if(obj!=null){
			if(obj instanceof String) {
				millenialConfiguration.setIncome((String)obj);				
			} else if (obj instanceof Integer) {
				Integer income = (Integer)obj;
				if(income!=null){
					millenialConfiguration.setIncome(income+"");
				}
			}else{
				LOGGER.w("Ignoring value set for " + MILLENNIAL_CONFIG_INCOME + " because the value is invalid.");
			}
		}
		//keywords
		String keywords = metaData.getString(MILLENNIAL_CONFIG_KEYWORDS);
		if(keywords!=null){
			millenialConfiguration.setKeywords(keywords);
		}
		//marital
		String marital = metaData.getString(MILLENNIAL_CONFIG_MARITAL);
		if(marital!=null){
			millenialConfiguration.setMarital(marital);
		}
		//orientation
		String orientation = metaData.getString(MILLENNIAL_CONFIG_ORIENTATION);
		if(orientation!=null){
			millenialConfiguration.setOrientation(orientation);
		}
		//politics
		String politics = metaData.getString(MILLENNIAL_CONFIG_POLITICS);
		if(politics!=null){
			millenialConfiguration.setPolitics(politics);
		}
		//zip
		obj = metaData.get(MILLENNIAL_CONFIG_ZIP);
		if(obj!=null){
			if(obj instanceof String) {
				millenialConfiguration.setZipCode((String)obj);				
			} else if (obj instanceof Integer) {
				Integer zip = (Integer)obj;
				if(zip!=null){
					millenialConfiguration.setZipCode(zip+"");
				}
			}else{
				LOGGER.w("Ignoring value set for " + MILLENNIAL_CONFIG_ZIP + " because the value is invalid.");
			}
		}
		return millenialConfiguration;
	}
	
	private static AdmobConfiguration getAdmobConfiguration(Bundle metaData){
		AdmobConfiguration admobConfiguration = new AdmobConfiguration();
		//adunit id
		String adUnitId = metaData.getString(ADMOB_CONFIG_ADUNITID);
		// Set even when null, so a missing ad unit id still yields a configuration without an id.
		admobConfiguration.setAdUnitId(adUnitId);
		//test device
		String testDevice = metaData.getString(ADMOB_CONFIG_TEST_DEVICE);
		if(testDevice!=null){
			// For the value TEST_EMULATOR, both AdRequest.TEST_EMULATOR and the literal string are
			// added; any other value is added once as a device id.
			if(ADMOB_TEST_EMULATOR.equals(testDevice)){
				admobConfiguration.getAdRequest().addTestDevice(AdRequest.TEST_EMULATOR);
			}
			admobConfiguration.getAdRequest().addTestDevice(testDevice);
		}
		//ad size
		String adSizeText = metaData.getString(ADMOB_CONFIG_SIZE);
		// Only these four exact, case-sensitive names are recognised, and any other or missing
		// value leaves setAdSize uncalled. The checks are separate ifs, but at most one can match.
		if("BANNER".equals(adSizeText)){
			admobConfiguration.setAdSize(AdSize.BANNER);
		}
		if("IAB_BANNER".equals(adSizeText)){
			admobConfiguration.setAdSize(AdSize.IAB_BANNER);
		}
		if("IAB_LEADERBOARD".equals(adSizeText)){
			admobConfiguration.setAdSize(AdSize.IAB_LEADERBOARD);
		}
		if("IAB_MRECT".equals(adSizeText)){
			admobConfiguration.setAdSize(AdSize.IAB_MRECT);
		}		
		//gender
		String genderString = metaData.getString(ADMOB_CONFIG_GENDER);
		if(genderString!=null){
			AdRequest.Gender gender = null;
			try {
				// Unlike the animation and log level, the gender name is not upper-cased, so it
				// must match an AdRequest.Gender constant exactly; an unknown name is dropped
				// without a warning.
				gender = AdRequest.Gender.valueOf(genderString);
			} catch (IllegalArgumentException e) {
				gender = null;
			}
			if(gender!=null){
				admobConfiguration.getAdRequest().setGender(gender);
			}
		}
		return admobConfiguration;
	}

	/**
	 * Always returns a configuration, with a null application id when the key is missing or not a
	 * String.
	 */
	private static GreystripeConfiguration getGreystripeConfiguration(Bundle metaData){
		GreystripeConfiguration greystripeConfiguration = new GreystripeConfiguration();
		//application id
		String greystripeAppId = metaData.getString(GREYSTRIPE_APP_ID);
		greystripeConfiguration.setApplicationId(greystripeAppId);
		return greystripeConfiguration;
	}

	
	
	/**
	 * Returns the label PackageManager reports for the application and changes no state.
	 */
	private static String setDefaultApplicationName(Context context, ApplicationInfo ai) {
		String appName = context.getPackageManager().getApplicationLabel(ai).toString();
		return appName;
	}
	
	private static void setDefaultAnimation(AdConfiguration adConfiguration) {
		adConfiguration.setAdAnimation(DEFAULT_ANIMATION);
	}	

	private static void setDefaultRefreshInterval(AdConfiguration adConfiguration) {
		// Uses the validator's DEFAULT_REFRESH_INTERVAL (30), so both classes share one default.
		adConfiguration.setRefreshInterval(RefreshIntervalValidator.DEFAULT_REFRESH_INTERVAL);
	}		

}
