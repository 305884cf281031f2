/*
 * Subclasses the androidx FileProvider without adding fields or methods, so all its behaviour
 * comes from FileProvider.
 */
package com.evlaza.fileselect;

import androidx.core.content.FileProvider;

public class EvlazaFileProvider extends FileProvider {
}
