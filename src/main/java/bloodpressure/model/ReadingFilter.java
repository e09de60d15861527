/*
 * Decides whether a blood pressure measurement passes a saved, named filter. Each criterion group
 * (fields present, category, location, posture, time of day, tags, comment text) is checked only
 * when its enabled flag is set. matches returns false at the first enabled group that fails, so
 * all enabled groups must pass. fromJson and toJson convert the filter to and from a key-value
 * string using the same keys, storing string arrays as newline-joined text. The comment terms are
 * parsed lazily into a cache that setCommentSearchTerms invalidates.
 */
package bloodpressure.model;

import app.util.StringUtils;

import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;
import com.lordevex.blood.pressure.data.database.Posture;
import com.lordevex.blood.pressure.data.database.RawTag;
import com.lordevex.blood.pressure.data.database.RawTagsArray;

import keyvalue.ValuesMap;
import keyvalue.ValuesMapWriter;
import keyvalue.ValuesParser;

import util.Logger;

import java.util.UUID;

public class ReadingFilter {

	private String name;

	/**
	 * Options for the field group: an entry passes if it has a value for at least one ticked
	 * field, so with no box ticked nothing passes.
	 */
	public static class FieldFilter {
		public boolean tags;
		public boolean temperature;
		public boolean pressure;
		public boolean comment;
		public boolean weight;
		public boolean bloodGlucose;
		public boolean oxygenSaturation;
	}

	public static class TimeOfDayFilter {
		public boolean time0;
		public boolean time1;
		public boolean time2;
		public boolean time3;

		/**
		 * Values 0 to 3 are the buckets from TimeOfDayBuckets.bucketOf; -1 passes only when no box
		 * is ticked, and any other value is logged and let through.
		 */
		boolean matches(int timeOfDay) {
			switch (timeOfDay) {
			case 0: return time0;
			case 1: return time1;
			case 2: return time2;
			case 3: return time3;
			case -1: return !(time0 || time1 || time2 || time3);
			default:
				Logger.error("Illegal value for timeOfDay [" + timeOfDay + "]");
				return true;
			}
		}
	}

	public static class LocationFilter {
		public boolean leftArm;
		public boolean leftWrist;
		public boolean leftLeg;
		public boolean rightArm;
		public boolean rightWrist;
		public boolean rightLeg;

		/**
		 * Codes 0 to 5 map to the six sites in case order; -1 passes only when nothing is ticked,
		 * and unknown codes are logged and accepted.
		 */
		boolean matches(int location) {
			switch (location) {
			case 0: return leftArm;
			case 1: return leftWrist;
			case 2: return leftLeg;
			case 3: return rightArm;
			case 4: return rightWrist;
			case 5: return rightLeg;
			case -1: return  !(leftArm || leftLeg || leftWrist || rightArm || rightWrist || rightLeg);
			default:
				Logger.error("Illegal value for location [" + location + "]");
				return true;
			}
		}
	}

	public static class PostureFilter {
		public boolean posture0;
		public boolean posture1;
		public boolean posture2;
		public boolean posture3;

		/**
		 * Switches on the posture's dbValue, with the same rules for -1 and unknown values as the
		 * other sub-filters.
		 */
		boolean matches(Posture posture) {
			switch (posture.dbValue) {
			case 0: return posture0;
			case 1: return posture1;
			case 2: return posture2;
			case 3: return posture3;
			case -1: return !(posture0 || posture1 || posture2 || posture3);
			default:
				Logger.error("Illegal value for posture [" + posture + "]");
				return true;
			}
		}
	}

	public static class CategoryFilter {
		public boolean hypotension;
		public boolean normal;
		public boolean prehypertension;
		public boolean stage1Hypertension;
		public boolean stage2Hypertension;
		public boolean hypertensiveEmergency;

		/**
		 * A null category passes only when no box is ticked; otherwise the entry's category must
		 * have its own box ticked.
		 */
		boolean matches(BloodPressureCategory category) {
			if (category == null)
				return  !(hypotension || normal || prehypertension
					   || stage1Hypertension || stage2Hypertension || hypertensiveEmergency);
			else
				return (
					   category == BloodPressureCategory.HYPOTENTION && hypotension
					|| category == BloodPressureCategory.NORMAL && normal
					|| category == BloodPressureCategory.PREHYPERTENTION && prehypertension
					|| category == BloodPressureCategory.STAGE_1_HYPERTENSION && stage1Hypertension
					|| category == BloodPressureCategory.STAGE_2_HYPERTENSION && stage2Hypertension
					|| category == BloodPressureCategory.HYPERTENSIVE_CRISIS && hypertensiveEmergency
				);
		}
	}

	public final FieldFilter fieldFilter = new FieldFilter();
	public final CategoryFilter categoryFilter = new CategoryFilter();
	public final LocationFilter locationFilter = new LocationFilter();
	public final PostureFilter postureFilter = new PostureFilter();
	public final TimeOfDayFilter timeOfDayFilter = new TimeOfDayFilter();
	public boolean categoryEnabled = false;
	public boolean locationEnabled = false;
	public boolean postureEnabled = false;
	public boolean timeOfDayEnabled = false;
	public boolean tagEnabled = false;
	public boolean commentEnabled = false;
	public boolean fieldEnabled = false;
	/**
	 * Tag lists are flat key/value pairs: index 2k is a key and 2k+1 its value, so ["mood","calm"]
	 * is one pair. A trailing odd element is ignored.
	 */
	public String[] tagsForbidden = new String[0];
	private String[] commentSearchTerms = new String[0];
	public String[] tagsRequired = new String[0];
	private String id;

	/**
	 * commentDirty starts true, so the first matchesComment builds commentTermGroups; null groups
	 * after that build mean there is no usable term.
	 */
	private transient boolean commentDirty = true;
	private transient String[][] commentTermGroups = null;

	//---------------------------------------------------------------------------------------------

	private ReadingFilter() {
	}

	public static ReadingFilter create(String name) {
		// Parsing an empty string gives all defaults: every sub-filter box ticked and every group
		// disabled, so the new filter passes every entry.
		ReadingFilter rf = ReadingFilter.fromJson("");
		rf.id = UUID.randomUUID().toString();
		rf.setName(name);
		return rf;
	}

	public static ReadingFilter fromJson(String json) {
		ValuesMap map = new ValuesParser(json).asMap();
		ReadingFilter rf = new ReadingFilter();
		// Missing keys fall back to "Filter" and a fresh random id, so a record without an id gets
		// a new one on each load until it is saved again.
		rf.name = map.getString("name", "Filter");
		rf.id = map.getString("id", UUID.randomUUID().toString());

		rf.fieldFilter.tags = map.getBoolean("field.tags", false);
		rf.fieldFilter.temperature = map.getBoolean("field.temp", false);
		rf.fieldFilter.pressure = map.getBoolean("field.pressure", false);
		rf.fieldFilter.comment = map.getBoolean("field.comment", false);
		rf.fieldFilter.weight = map.getBoolean("field.weight", false);
		rf.fieldFilter.bloodGlucose = map.getBoolean("field.bloodGlucose", false);
		rf.fieldFilter.oxygenSaturation = map.getBoolean("field.oxygenSaturation", false);

		rf.timeOfDayFilter.time0 = map.getBoolean("timeOfDay.time0", true);
		rf.timeOfDayFilter.time1 = map.getBoolean("timeOfDay.time1", true);
		rf.timeOfDayFilter.time2 = map.getBoolean("timeOfDay.time2", true);
		rf.timeOfDayFilter.time3 = map.getBoolean("timeOfDay.time3", true);

		rf.locationFilter.rightWrist = map.getBoolean("location.rightWrist", true);
		rf.locationFilter.rightLeg = map.getBoolean("location.rightLeg", true);
		rf.locationFilter.rightArm = map.getBoolean("location.rightArm", true);
		rf.locationFilter.leftLeg = map.getBoolean("location.leftLeg", true);
		rf.locationFilter.leftArm = map.getBoolean("location.leftArm", true);
		rf.locationFilter.leftWrist = map.getBoolean("location.leftWrist", true);

		rf.postureFilter.posture0 = map.getBoolean("posture.posture0", true);
		rf.postureFilter.posture1 = map.getBoolean("posture.posture1", true);
		rf.postureFilter.posture2 = map.getBoolean("posture.posture2", true);
		rf.postureFilter.posture3 = map.getBoolean("posture.posture3", true);

		// The hypotension box is stored under "category.hypertension"; toJson uses the same key,
		// so both sides must change together.
		rf.categoryFilter.hypotension = map.getBoolean("category.hypertension", true);
		rf.categoryFilter.normal = map.getBoolean("category.normal", true);
		rf.categoryFilter.prehypertension = map.getBoolean("category.prehypertension", true);
		rf.categoryFilter.stage1Hypertension = map.getBoolean("category.stage1Hypertension", true);
		rf.categoryFilter.stage2Hypertension = map.getBoolean("category.stage2Hypertension", true);
		rf.categoryFilter.hypertensiveEmergency = map.getBoolean("category.hypertensiveEmergency", true);

		rf.fieldEnabled =  map.getBoolean("field", false);
		rf.timeOfDayEnabled = map.getBoolean("timeOfDay", false);
		rf.locationEnabled = map.getBoolean("location", false);
		rf.postureEnabled = map.getBoolean("posture", false);
		rf.categoryEnabled = map.getBoolean("category", false);
		rf.tagEnabled = map.getBoolean("tag", false);
		rf.commentEnabled = map.getBoolean("comment", false);

		// Splitting an empty string on "\n" gives one empty element, [""]. matchesTags treats this
		// as no pairs (length below 2) and matchesComment as no terms.
		rf.commentSearchTerms = map.getString("findCommentText", "").split("\n");
		rf.tagsRequired = map.getString("tagsRequired", "").split("\n");
		rf.tagsForbidden = map.getString("tagsForbidden", "").split("\n");

		return rf;
	}

	/**
	 * Exact, case-sensitive match on both key and value against each tag of the entry.
	 */
	private static boolean containsTag(String key, String value, RawTagsArray tags) {
		for (RawTag rt : tags)
			if (key.equals(rt.key) && value.equals(rt.value))
				return true;
		return false;
	}

	//---------------------------------------------------------------------------------------------

	private boolean matchesComment(String commentText) {

		// Each line of commentSearchTerms is a group of comma-separated terms. Terms are trimmed
		// and lowercased, and blank ones leave null slots. A blank line leaves its whole group
		// null.
		if (commentDirty) {
			commentTermGroups = new String[commentSearchTerms.length][];
			boolean found = false;
			for (int i = 0; i < commentSearchTerms.length; i++) {
				String group = commentSearchTerms[i];

				group = group == null ? "" : group.trim();

				if (group.length() != 0) {
					String[] termList = group.split(",");
					commentTermGroups[i] = new String[termList.length];

					for (int j = 0; j < termList.length; j++) {
						String term = termList[j].trim();
						if (term.length() > 0) {
							found = true;
							commentTermGroups[i][j] = term.toLowerCase();
						}
					}
				}
			}
			// With no non-blank term anywhere, the groups collapse to null and every comment,
			// empty or not, passes.
			if (!found)
				commentTermGroups = null;
			commentDirty = false;
		}

		if (commentTermGroups == null)
			return true;

		// Terms are active here, so an entry without a comment cannot match.
		if (commentText == null || commentText.length() == 0)
			return false;

		String actualText = commentText.toLowerCase();

		// The comment matches when any one group has all of its terms as substrings, ignoring
		// case. For example, lines "salt, coffee" and "dizzy" against "Dizzy after coffee": the
		// first group fails for lack of "salt", the second matches, so the result is true.
		boolean matched = false;

		// empty lines leave their group unset
		for (String[] terms : commentTermGroups)
			if (terms != null && terms.length != 0) {
				boolean matchingALl = true;
				for (String term : terms)
					if (term == null || term.length() <= 0)
						continue;
					else
						if (!actualText.contains(term)) {
							matchingALl = false;
							break;
						}
				if (matchingALl) {
					matched = true;
					break;
				}
			}

		return matched;
	}

	private boolean matchesTags(RawTagsArray entryTags, String[] tagsRequired, String[] tagsForbidden) {
		// With no tags on the entry, it passes only if there are no required pairs; forbidden
		// pairs are not consulted.
		if (entryTags == null)
			return tagsRequired == null || tagsRequired.length < 2;
		// Every required pair must be on the entry and no forbidden pair may be. For example,
		// required ["mood","calm"] fails an entry tagged only mood=tense.
		if (tagsRequired != null && tagsRequired.length > 1)
			for (int i = 0; i+1 < tagsRequired.length; i+=2)
				if (!containsTag(tagsRequired[i], tagsRequired[i+1], entryTags))
					return false;

		if (tagsForbidden != null && tagsForbidden.length > 1)
			for (int i = 0; i+1 < tagsForbidden.length; i+=2)
				if (containsTag(tagsForbidden[i], tagsForbidden[i+1], entryTags))
					return false;

		return true;
	}

	/**
	 * Writes the same keys fromJson reads; the string arrays are joined with "\n" so that the
	 * split in fromJson restores them.
	 */
	public String toJson() {
		ValuesMapWriter map = new ValuesMapWriter();
		map.putString("name", name);
		map.putString("id", id);
		map.putBoolean("field.tags", fieldFilter.tags);
		map.putBoolean("field.temp", fieldFilter.temperature);
		map.putBoolean("field.pressure", fieldFilter.pressure);
		map.putBoolean("field.comment", fieldFilter.comment);
		map.putBoolean("field.weight", fieldFilter.weight);
		map.putBoolean("field.bloodGlucose", fieldFilter.bloodGlucose);
		map.putBoolean("field.oxygenSaturation", fieldFilter.oxygenSaturation);

		map.putBoolean("timeOfDay.time0", timeOfDayFilter.time0);
		map.putBoolean("timeOfDay.time1", timeOfDayFilter.time1);
		map.putBoolean("timeOfDay.time2", timeOfDayFilter.time2);
		map.putBoolean("timeOfDay.time3", timeOfDayFilter.time3);

		map.putBoolean("location.rightLeg", locationFilter.rightLeg);
		map.putBoolean("location.rightWrist", locationFilter.rightWrist);
		map.putBoolean("location.rightArm", locationFilter.rightArm);
		map.putBoolean("location.leftLeg", locationFilter.leftLeg);
		map.putBoolean("location.leftArm", locationFilter.leftArm);
		map.putBoolean("location.leftWrist", locationFilter.leftWrist);

		map.putBoolean("posture.posture0", postureFilter.posture0);
		map.putBoolean("posture.posture1", postureFilter.posture1);
		map.putBoolean("posture.posture2", postureFilter.posture2);
		map.putBoolean("posture.posture3", postureFilter.posture3);

		map.putBoolean("category.hypertension", categoryFilter.hypotension);
		map.putBoolean("category.normal", categoryFilter.normal);
		map.putBoolean("category.prehypertension", categoryFilter.prehypertension);
		map.putBoolean("category.stage1Hypertension", categoryFilter.stage1Hypertension);
		map.putBoolean("category.stage2Hypertension", categoryFilter.stage2Hypertension);
		map.putBoolean("category.hypertensiveEmergency", categoryFilter.hypertensiveEmergency);

		map.putBoolean("field",  fieldEnabled);
		map.putBoolean("timeOfDay", timeOfDayEnabled);
		map.putBoolean("location", locationEnabled);
		map.putBoolean("posture", postureEnabled);
		map.putBoolean("category", categoryEnabled);
		map.putBoolean("tag", tagEnabled);
		map.putBoolean("comment", commentEnabled);

		map.putString("findCommentText", StringUtils.joinArray(commentSearchTerms, "\n") );
		map.putString("tagsRequired", StringUtils.joinArray(tagsRequired, "\n"));
		map.putString("tagsForbidden", StringUtils.joinArray(tagsForbidden, "\n") );

		return map.build();
	}

	/**
	 * Marks the parsed groups stale so the next matchesComment rebuilds them. Editing the array
	 * returned by getCommentSearchTerms in place does not do this.
	 */
	public void setCommentSearchTerms(String[] commentSearchTerms) {
		commentDirty = true;
		this.commentSearchTerms = commentSearchTerms;
	}

	//---------------------------------------------------------------------------------------------

	public boolean matches(BloodPressureMeasurement entry) {
		// The checks stop at the first ticked field found. NaN marks a missing numeric value, and
		// pressure counts when either systolic or diastolic is present.
		if (fieldEnabled) {
			boolean matchsField = false;
			if (fieldFilter.weight && !Float.isNaN(entry.weight)) matchsField = true; else
			if (fieldFilter.temperature && !Float.isNaN(entry.temperature)) matchsField = true; else
			if (fieldFilter.pressure && (!Float.isNaN(entry.systolic) || !Float.isNaN(entry.diastolic))) matchsField = true; else
			if (fieldFilter.oxygenSaturation && !Float.isNaN(entry.oxygen)) matchsField = true; else
			if (fieldFilter.bloodGlucose && !Float.isNaN(entry.glucose)) matchsField = true; else
			if (fieldFilter.comment && entry.comment != null && entry.comment.length() > 0) matchsField = true; else
			if (fieldFilter.tags && entry.hasTags()) matchsField = true;
			if (!matchsField)
				return false;
		}

		// Groups are checked in this order and the first failing one ends the call; the comment
		// check runs last and may rebuild its term cache.
		if (categoryEnabled && !categoryFilter.matches(entry.getOverallClassification())) return false;
		if (locationEnabled && !locationFilter.matches(entry.measurementLocation.code)) return false;
		if (postureEnabled && !postureFilter.matches(entry.measurementPosture)) return false;
		// The entry's timecode is reduced to a bucket 0 to 3 by TimeOfDayBuckets; for example,
		// 13:00 gives 1.
		if (timeOfDayEnabled && !timeOfDayFilter.matches(TimeOfDayBuckets.bucketOf(entry.timecode))) return false;
		if (tagEnabled && !matchesTags(entry.getTags(), tagsRequired, tagsForbidden)) return false;
		if (commentEnabled && !matchesComment(entry.comment)) return false;
		return true;
	}

	public String[] getCommentSearchTerms() {
		return commentSearchTerms;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
