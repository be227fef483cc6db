/*
 * Gathers the running app's and device's details as display strings: app label, package name,
 * network country, current date-time, device model, SDK level and a per-install random identifier.
 * Each getter reads from the Context given to the constructor, except getNetworkCountry, which
 * uses the Activity passed to it. getAppName, getDeviceId and getPackageName catch exceptions and
 * return placeholder strings instead of throwing. getDeviceId keeps its identifier in private
 * shared preferences, so every call after the first returns the same value.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.UUID;

public class DeviceInfo {

	public Context context;

	public DeviceInfo(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Returns "" for null or empty input, otherwise upper-cases only the first character; e.g.
	 * "samsung" becomes "Samsung", while "Pixel" comes back unchanged.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public String getAppName() {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			ai = null;
		}
		String applicationName = "(unknown)";
		try {
			// getApplicationLabel yields a CharSequence that is cast to String; if the lookup or
			// cast throws, the "(unknown)" default set above is kept.
			applicationName = (String) (ai != null ? pm
					.getApplicationLabel(ai) : "(unknown)");
		} catch (Exception ae) {
		}
		return applicationName;
	}

	/**
	 * Returns the ISO country code that TelephonyManager reports for the current network; there is
	 * no catch here, unlike the other getters.
	 */
	public String getNetworkCountry(Activity activity) {
		TelephonyManager mgr = (TelephonyManager) activity
				.getSystemService(Activity.TELEPHONY_SERVICE);
		return mgr.getNetworkCountryIso();
	}

	/**
	 * Uses the default locale's date-time style, so the same moment prints differently on devices
	 * with different locales.
	 */
	public String getDateTime() {
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		Calendar cal = Calendar.getInstance();
		return dateFormat.format(cal.getTime());
	}

	public String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// startsWith is case-sensitive; e.g. manufacturer "samsung" with model "SM-G991B" gives
		// "Samsung SM-G991B", while a model already beginning with the maker's exact text is only
		// capitalized.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return (capitalize(manufacturer) + " " + model);
		}
	}

	public String getDeviceId() {
		String uniqueID = null;
		try {
			String PREF_UNIQUE_ID = "dev_id";
			String PREF_FILE = "device_detail_prefs";
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					PREF_FILE, Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
			// Only the first call on an install generates a UUID; commit writes it synchronously
			// so later calls read it back instead of making a new one.
			if (uniqueID == null) {
				uniqueID = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREF_UNIQUE_ID, uniqueID);
				editor.commit();
			}
		} catch (Exception e) {
		}
		// If the preferences threw before uniqueID was assigned, the placeholder is returned.
		return uniqueID == null ? "(unknown device)" : uniqueID;
	}

	public String getPackageName() {
		try {
			return context.getApplicationInfo().packageName;
		} catch (Exception e) {
			return "(unknown)";
		}
	}

	/**
	 * Returns the API level number as text, e.g. "33".
	 */
	public String getSdkVersion() {
		return Integer.toString(android.os.Build.VERSION.SDK_INT);
	}
}
