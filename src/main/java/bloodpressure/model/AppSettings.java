/*
 * Keeps app-wide settings in one lazily created instance loaded from the "BaseSettings" shared
 * preferences: install time, premium start, the installed, previous and current version codes, and
 * the time of the last update. initialise must run first, since most static methods read instance
 * without a null check. The constructor detects an app update by comparing the stored most recent
 * version with the running one. store writes every value back together with the sync settings,
 * then saves profile changes. The rating and upsell prompts, ads and full access are all derived
 * from these values.
 */
package bloodpressure.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.MainActivity;

import app.fragments.AppContext;
import app.profile.ProfileManager;
import app.util.StoreLinks;

import sync.SyncManager;

public class AppSettings {

	private static AppSettings instance;

	private int currentVersion;
	private final int versionWhenInstalled;
	private int versionBeforeUpdate;
	private long lastUpdateTime;
	private long premiumStart;
	private final long installTime;
	/**
	 * Held only in memory: store never writes it, so a dismissal lasts until the process ends.
	 */
	private static boolean dismissed;

	//---------------------------------------------------------------------------------------------

	public static float daysSinceInstall() {
		long installTime = instance.installTime;
		// 8.64E07 is the number of milliseconds in a day, so 43,200,000 ms after install gives
		// 0.5.
		return (System.currentTimeMillis() - installTime) / 8.64E07F;
	}

	public static void initialise(Activity activity) {
		if (instance == null)
			instance = new AppSettings(activity);
	}

	public static boolean shouldShowRating() {
		if (dismissed) return false;
		// Within 24 hours (86,400,000 ms) of a detected update, the prompt is held back when the
		// version before that update differs from the one first installed.
		if (instance.versionBeforeUpdate != instance.versionWhenInstalled
				  && System.currentTimeMillis() - instance.lastUpdateTime < 86400000L) return false;
		return !hasFullAccess() && daysSinceInstall() >= 0.5f;
	}

	public static boolean shouldShowUpsell() {
		// If the data provider throws, the upsell is offered once three days have passed since
		// install.
		try { return hasFullAccess() || App.getDataProvider().spansDays(8, 4); }
		catch (Exception e) { return daysSinceInstall() >= 3; }
	}

	public static void saveFrom(Activity activity) {
		if (instance == null || activity == null) return;
		instance.store(activity);
	}

	public static void setPremium(boolean isPremium) {
		// premiumStart above zero means premium, so a call that matches the current state does
		// nothing and saves nothing.
		if (isPremium == (instance.premiumStart > 0L)) return;

		if (isPremium) {
			// premiumStart is not above zero on this path, so this records the current time, kept
			// at least 1 so it still counts as premium.
			instance.premiumStart = Math.max(Math.max(1L, System.currentTimeMillis()), instance.premiumStart);
			if (AppContext.getCurrentActivity() instanceof MainActivity)
				((MainActivity) AppContext.getCurrentActivity()).hideAds();
		} else instance.premiumStart = -1L;

		// saveFrom returns without saving when no activity is current.
		saveFrom(AppContext.getCurrentActivity());
	}

	public static void dismiss() { dismissed = true; }

	/**
	 * Builds not from the Google store always have full access; getAdsStatus reports them as
	 * "full-access" when they are not premium.
	 */
	public static boolean hasFullAccess() { return !StoreLinks.isGoogleStore() || instance.premiumStart > 0L; }

	public static boolean isDismissed() { return dismissed; }

	public static boolean isPremium() { return instance.premiumStart > 0L; }

	public static boolean isAdsEnabled() { return !hasFullAccess(); }

	public static String getAdsStatus() { return isPremium() ? "premium" : hasFullAccess() ? "full-access" : "enabled"; }

	//---------------------------------------------------------------------------------------------

	private AppSettings(Activity activity) {
		long started = System.nanoTime();
		SharedPreferences prefs = activity.getSharedPreferences("BaseSettings", Context.MODE_PRIVATE);
		Log.w("preferences", "Loaded settings preferences in " + ((System.nanoTime() - started) * 1.E-6) + "ms");
		// A failed lookup leaves the version at 0.
		try { currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode; }
		catch (Exception e) { currentVersion = 0; }

		// On first run the defaults apply: install and update time become now and the versions
		// become the running one. They only stay fixed once store writes them.
		this.installTime = prefs.getLong("pit", System.currentTimeMillis());
		this.premiumStart = prefs.getLong("peb", -1L);
		this.lastUpdateTime = prefs.getLong("pLastUpdateTime", System.currentTimeMillis());
		this.versionBeforeUpdate = prefs.getInt("pVersionBeforeUpdate", currentVersion);
		this.versionWhenInstalled = prefs.getInt("pVersionWhenInstalled", currentVersion);

		//DETECT an app update
		int mostrecentversion = prefs.getInt("mostrecentversion", currentVersion);

		// mostrecentversion is written by store, so a differing value means the version changed
		// since the last save; these update markers are persisted only on the next store.
		if (mostrecentversion != currentVersion) {
			this.versionBeforeUpdate = mostrecentversion;
			this.lastUpdateTime = System.currentTimeMillis();
		}

		//LOAD synchronisation settings
		SyncManager.getInstance().load(prefs.getString("com.lordevex.blood.pressure.SynchronisationManager", ""));
	}

	private void store(Context c) {
		SharedPreferences.Editor editor = c.getSharedPreferences("BaseSettings", Context.MODE_PRIVATE).edit();

		editor.putLong("pit", installTime);
		editor.putLong("peb", premiumStart);
		editor.putLong("pLastUpdateTime", lastUpdateTime);
		editor.putInt("pVersionBeforeUpdate", versionBeforeUpdate);
		editor.putInt("pVersionWhenInstalled", versionWhenInstalled);

		editor.putInt("mostrecentversion", currentVersion);
		editor.putString("com.lordevex.blood.pressure.SynchronisationManager", SyncManager.getInstance().serialize());
		// apply writes asynchronously; the profile changes are saved after it with the same
		// context.
		editor.apply();

		ProfileManager.saveChanges(c);
	}
}
