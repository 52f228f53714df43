package com.zoho.creator.configuration.handler.filestorage.folder;

/**
 * File storage in a folder of this machine; the files go under rootDir.
 */
public class FolderFileStorageConfigurer {

    private final String rootDir;

    public FolderFileStorageConfigurer(String rootDir) {
        this.rootDir = rootDir;
    }

    public String getRootDir() {
        return rootDir;
    }
}
