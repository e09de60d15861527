/*
 * Subclasses the AndroidX FileProvider without adding or overriding any behavior.
 */
package com.lordevex.lib;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
