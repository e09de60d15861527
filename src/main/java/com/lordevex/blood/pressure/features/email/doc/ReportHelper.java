/*
 * Declares an empty abstract class with no members in the report package.
 */
package com.lordevex.blood.pressure.features.email.doc;

public abstract class ReportHelper {

}
