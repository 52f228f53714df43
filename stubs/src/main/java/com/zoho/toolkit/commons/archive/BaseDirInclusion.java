// Stand-in for the toolkit's archive option: how the base directory goes into a 7z archive.
package com.zoho.toolkit.commons.archive;

public enum BaseDirInclusion {
    // the base directory itself, with everything under it
    ENTIRE,
    // everything under the base directory, without the directory itself
    ONLY_FILES,
    // only the listed entries, relative to the base directory
    SELECTIVE
}
