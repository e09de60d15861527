/*
 * Keeps the list of user profiles, the active profile and the consent setting as process-wide
 * static state, persisted in the "BPProfile" shared preferences. loadProfiles fills the list once
 * from a query-string encoding and picks the active profile. Most other methods read the list
 * directly and so rely on loadProfiles having run; getCurrentProfile and getConsent trigger it
 * when needed. Deleting only marks a profile, so deleted ones stay in the list and in storage,
 * keep their ids reserved, and are skipped for name checks and activation. addProfile,
 * deleteProfile, recovery and setConsent each end in saveChanges, which rewrites the whole list,
 * the active id and the consent; activateProfile does not save by itself.
 */
package app.profile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.util.StringUtils;

import com.lordevex.blood.pressure.AdHelper;
import com.lordevex.blood.pressure.MainActivity;
import com.lordevex.blood.pressure.R;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import reporting.AnalyticsEvent;
import reporting.ErrorReporter;
import app.fragments.AppContext;
import util.Logger;

public abstract class ProfileManager {

    /**
     * Raw list of Profile objects, null until loadProfiles runs; it holds deleted profiles too, in
     * load and creation order.
     */
    private static List profiles = null;
    private static Profile currentProfile;
    private static AdHelper.ConsentInfo consent;

    public static synchronized void addProfile(Context context, String profileName) {
        // The name is made unique among live profiles, and the id is one past the highest id ever
        // used. Activating before saving matters because saveChanges writes nothing while no
        // profile is current.
        profileName = uniqueProfileName(profileName);
        int profileId = nextProfileId();
        profiles.add(new Profile(context, profileName, profileId, true));
        activateProfile(profileId);
        saveChanges(context);
    }

    public static synchronized Profile getCurrentProfile() {
        if (currentProfile == null) {
            loadProfiles(AppContext.getContext());
        }
        return currentProfile;
    }

    public static synchronized void deleteProfile(int profileId, Activity activity) {

        Profile profileToDelete = findProfileById(profileId);
        if (profileToDelete == null)
            return;
        if (profileToDelete.isDeleted())
            return;

        // Soft delete: the profile stays in the list and in storage, with its id reserved.
        profileToDelete.deleted = true;
        if (profileToDelete.getProfileId() == currentProfile.getProfileId()) {

            currentProfile = null;
            for (Object profile1 : profiles) {
                Profile profile = (Profile) profile1;
                if (!profile.deleted) {
                    currentProfile = profile;
                    break;
                }
            }

            if (currentProfile == null) {

                // at this point all users are marked as deleted, recreate one default
                int newProfileId = nextProfileId();
                Profile newProfile = new Profile(activity, activity.getResources().getString(R.string.profile_defaultname), newProfileId, true);
                profiles.add(newProfile);
                currentProfile = newProfile;
            }
        }
        saveChanges(activity);
    }

    private static String encodeProfiles() {

        int count = profiles.size();
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = ((Profile) profiles.get(i)).toStorageString();
        }

        // Must pair with StringUtils.splitQuery in loadProfiles, which reads this string back.
        return StringUtils.buildQueryString(items);
    }

    public static synchronized void recoverMissingProfiles(MainActivity activity, HashSet measurementProfiles) {
        try {

            loadProfiles(activity);

            // Ids of all stored profiles, deleted ones included, so measurements of a deleted
            // profile do not bring it back.
            HashSet existingProfiles = new HashSet();
            for (Object profile1 : profiles) {
                Profile profile = (Profile) profile1;
                existingProfiles.add(profile.getProfileId());
            }

            boolean changed = false;
            for (Object id1 : measurementProfiles) {
                Integer id = (Integer) id1;
                if (!existingProfiles.contains(id)) {

                    // Each recovered profile joins the list before the next check, so a second one
                    // is named "Recovered Data (1)".
                    String profileName = ProfileManager.uniqueProfileName("Recovered Data");
                    Profile p = new Profile(activity, profileName, id, true);
                    profiles.add(p);
                    changed = true;
                    ErrorReporter.reportRecoveredProfile();
                }
            }

            if (changed) {
                saveChanges(activity);
            }

        } catch (RuntimeException e) {
            // Runtime failures during recovery are logged and not rethrown.
            Log.e("profiles", "ensureUsersExist: failed recovering a profile", e);
        }
    }

    public static synchronized Profile[] getVisibleProfiles() {
        List items = new ArrayList();
        for (Object profile : profiles) {
            if (!((Profile) profile).isDeleted()) {
                items.add(profile);
            }
        }
        // Only live profiles are returned, as a new array sorted by ascending id regardless of
        // list order.
        Profile[] array = (Profile[]) items.toArray(new Profile[0]);
        Arrays.sort(array, Comparator.comparingInt(Profile::getProfileId));
        return array;
    }

    static String uniqueProfileName(String profileName) {
        // Tries the name as given, then with " (1)", " (2)" and so on. With "Me" and "me (1)"
        // live, the result is "Me (2)", since matching ignores case and skips deleted profiles.
        int counter = 0;
        String testName = profileName;
        while (true) {
            if (counter > 0)
                testName = profileName + " (" + counter + ")";
            counter++;

            if (!hasProfileNamed(testName))
                return testName;
        }
    }

    private static int nextProfileId() {
        // Deleted profiles are scanned too, so ids are never reused; an empty list yields 1.
        int result = 0;
        for (Object profile : profiles) {
            result = Math.max(result, ((Profile) profile).getProfileId());
        }
        return result + 1;
    }

    public static synchronized AdHelper.ConsentInfo getConsent(Context context) {
        if (consent == null) {
            loadProfiles(context);
        }
        return consent;
    }

    public static synchronized Profile findProfileById(int id) {
        for (Object profile : profiles) {
            // Deleted profiles are returned as well; callers needing a live one must check
            // isDeleted.
            if (((Profile) profile).getProfileId() == id) {
                return (Profile) profile;
            }
        }
        return null;
    }

    public static synchronized Profile getProfileById(int id) {
        Profile profile = findProfileById(id);
        // Same lookup as findProfileById, but an unknown id throws instead of returning null.
        if (profile == null)
            throw new RuntimeException("Profile doesn't exists");
        return profile;
    }

    public static synchronized boolean hasProfileNamed(String name) {
        for (Object profile : profiles) {
            if ((!((Profile) profile).isDeleted()) &&
                    (((Profile) profile).getName().equalsIgnoreCase(name))) {
                return true;
            }
        }
        return false;
    }

    private static Profile loadProfile(Context context, String encodedProfile) {
        Profile result = Profile.deserialize(context, encodedProfile);

        // Runs before the profile is added, so it is compared only with profiles loaded earlier; a
        // second stored "Mom" is renamed "Mom (1)".
        String uniqueName = uniqueProfileName(result.getName());
        if (!uniqueName.equals(result.getName())) {
            result.setName(uniqueName, context);
        }

        return result;
    }

    private static void loadConsent(SharedPreferences pref) {
        try {
            // saveChanges stores the enum constant's name, which is read back here with valueOf; a
            // missing or blank value means the default consent.
            String value = pref.getString("consent", "");
            if (StringUtils.isBlank(value)) {
                consent = AdHelper.getDefaultConsent();
            } else {
                consent = new AdHelper.ConsentInfo(
                        AdHelper.ConsentState.valueOf(pref.getString("consent", null)),
                        pref.getInt("consentTime", 0)
                );
            }
        } catch (Exception e)
        {
            // Any parse failure, such as an unknown constant name, falls back to
            // EEA_DEFAULT_CONSENT stamped with the current time in minutes.
            ErrorReporter.report("Failed reading consent", e);
            consent = new AdHelper.ConsentInfo(
                    AdHelper.ConsentState.EEA_DEFAULT_CONSENT, BloodPressureMeasurement.currentTimeInMinutes());
        }
    }

    public static synchronized List loadProfiles(Context context) {
        // Loads only once per process; later calls return the cached list and do not reread
        // storage.
        if (profiles != null) {
            return profiles;
        }

        AnalyticsEvent analyticsEvent = AnalyticsEvent.start("load_list_of_profiles");

        SharedPreferences pref = context.getSharedPreferences("BPProfile", Context.MODE_PRIVATE);
        loadConsent(pref);

        profiles = new ArrayList();

        String serializedProfiles = pref.getString("BProfile.PROFILES", null);
        boolean addDefaultProfile = true;
        if (serializedProfiles != null) {
            String[] encodedProfiles = StringUtils.splitQuery(serializedProfiles);
            // A default profile is added when nothing is stored or every stored profile is
            // deleted; once a live profile is seen, the flag stays false.
            addDefaultProfile = true;
            for (int i = 0; i < encodedProfiles.length; i++) {
                String encodedProfile = encodedProfiles[i];
                Profile profile = loadProfile(context, encodedProfile);
                profiles.add(profile);
                if ((!addDefaultProfile) || (!profile.isDeleted()))
                    addDefaultProfile = false;
            }
        }
        if (addDefaultProfile) {
            // addProfile saves at once, so the lastProfile key read below already points at the
            // new default.
            addDefaultProfile(context);
        }

        // Prefers the stored last active profile if it is still live, and otherwise the first live
        // one in list order.
        int lastProfileId = pref.getInt("lastProfile", -1);
        for (Object o : profiles) {
            Profile profile = (Profile) o;
            if ((profile.getProfileId() == lastProfileId) && (!profile.isDeleted())) {
                currentProfile = profile;
                break;
            }
        }
        if (currentProfile == null) {
            for (Object o : profiles) {
                Profile profile = (Profile) o;
                if (!profile.isDeleted()) {
                    currentProfile = profile;
                    break;
                }
            }
        }
        analyticsEvent.stop();
        return profiles;
    }

    public static synchronized void saveProfilesQuietly(Context context) {
        // Falls back to the application context, and reports failures instead of throwing them,
        // for callers that cannot handle errors.
        if (context == null)
            context = AppContext.getContext();

        if (context == null)
            return;

        try {
            saveChanges(context);
        } catch (Exception e) {
            ErrorReporter.report("Saving profile", e);
        }
    }

    public static synchronized void saveChanges(Context context) {
        Logger.assertNotNull(context, "Called 'saveChanges' with null activity");

        if (context == null)
            return;

        // Nothing at all is written, consent included, while no profile is current.
        if (currentProfile == null) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("BPProfile", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        edit.putString("BProfile.PROFILES", encodeProfiles());
        edit.putInt("lastProfile", currentProfile.getProfileId());

        if (consent != null) {
            edit.putString("consent", consent.consent.name());
            edit.putInt("consentTime", consent.consentTime);
        }

        // commit writes synchronously, so the data is stored by the time this returns.
        edit.commit();
    }

    public static synchronized void activateProfile(long profileId) {
        // Only live profiles can be activated. An unknown or deleted id is reported through
        // Logger.fail and the first live profile is used instead; if none is live, the current
        // profile is left unchanged.
        for (Object profile : profiles) {
            if ((((Profile) profile).getProfileId() == profileId) && (!((Profile) profile).isDeleted())) {
                currentProfile = (Profile) profile;
                return;
            }
        }

        Logger.fail("Failed to find activated profile");

        for (Object profile : profiles) {
            if (!((Profile) profile).isDeleted()) {
                currentProfile = ((Profile) profile);
                break;
            }
        }
    }

    public static synchronized void setConsent(Context activity, AdHelper.ConsentInfo consent) {
        ProfileManager.consent = consent;
        // The new consent is persisted only if a current profile exists, because saveChanges skips
        // writing otherwise.
        saveChanges(activity);
    }

    private static void addDefaultProfile(Context context) {
        addProfile(context, context.getResources().getString(R.string.profile_defaultname));
    }
}
