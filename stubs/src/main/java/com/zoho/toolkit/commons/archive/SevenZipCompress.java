// Stand-in for the toolkit's 7z compression request, built by SevenZip.compressBuilder() and handed
// to SevenZip.compress.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class SevenZipCompress {
    private final Builder builder;

    private SevenZipCompress(Builder builder) {
        this.builder = builder;
    }

    public Path getArchiveFile() {
        return builder.archiveFile;
    }

    public BaseDirInclusion getBaseDirInclusion() {
        return builder.baseDirInclusion;
    }

    public Path getBaseDirectory() {
        return builder.baseDirectory;
    }

    public List<String> getEntriesToInclude() {
        return builder.entriesToInclude;
    }

    public List<String> getEntriesToExclude() {
        return builder.entriesToExclude;
    }

    public int getNoOfThreads() {
        return builder.noOfThreads;
    }

    public char[] getPassword() {
        return builder.password;
    }

    public static class Builder {
        private Path archiveFile;
        private BaseDirInclusion baseDirInclusion = BaseDirInclusion.ENTIRE;
        private boolean validateExtension = true;
        private Path baseDirectory;
        private List<String> entriesToInclude = new ArrayList<>();
        private List<String> entriesToExclude = new ArrayList<>();
        private int noOfThreads = -1;
        private char[] password;

        public Builder archiveFile(Path archiveFile) {
            this.archiveFile = archiveFile;
            return this;
        }

        public Builder baseDirInclusion(BaseDirInclusion baseDirInclusion) {
            this.baseDirInclusion = baseDirInclusion;
            return this;
        }

        public Builder validateExtension(boolean validateExtension) {
            this.validateExtension = validateExtension;
            return this;
        }

        public Builder baseDirectory(Path baseDirectory) {
            this.baseDirectory = baseDirectory;
            return this;
        }

        public Builder entriesToInclude(List<String> entriesToInclude) {
            this.entriesToInclude = entriesToInclude;
            return this;
        }

        public Builder entriesToExclude(List<String> entriesToExclude) {
            this.entriesToExclude = entriesToExclude;
            return this;
        }

        public Builder noOfThreads(int noOfThreads) {
            this.noOfThreads = noOfThreads;
            return this;
        }

        public Builder password(char[] password) {
            this.password = password;
            return this;
        }

        public SevenZipCompress build() {
            if (archiveFile == null || baseDirectory == null) {
                throw new IllegalStateException("archiveFile and baseDirectory are required");
            }
            if (validateExtension && !archiveFile.getFileName().toString().endsWith(".7z")) {
                throw new IllegalArgumentException("Archive name must end with .7z: " + archiveFile);
            }
            return new SevenZipCompress(this);
        }
    }
}
