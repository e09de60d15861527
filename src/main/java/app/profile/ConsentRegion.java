/*
 * Enumerates two consent regions: US, and OTHER for all remaining cases.
 */
package app.profile;

public enum ConsentRegion {
	US,
	OTHER
}
