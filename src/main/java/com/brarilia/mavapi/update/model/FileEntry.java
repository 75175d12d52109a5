package com.brarilia.mavapi.update.model;

/**
 * One FILE element of an update info file: the file's name, its checksum and size, those of its
 * zipped form, and the signature (VDF) version and date it carries.
 */
public class FileEntry {

    public final String name;
    public final String fileMd5;
    public final long fileSize;
    public final String zipMd5;
    public final long zipSize;
    public final String vdfVersion;
    public final String vdfDate;
    public final String reqMinEngine;

    private FileEntry(Builder builder) {
        this.name = builder.mName;
        this.fileMd5 = builder.mFileMd5;
        this.fileSize = builder.mFileSize;
        this.zipMd5 = builder.mZipMd5;
        this.zipSize = builder.mZipSize;
        this.vdfVersion = builder.mVdfVersion;
        this.vdfDate = builder.mVdfDate;
        this.reqMinEngine = builder.mReqMinEngine;
    }

    /**
     * Collects the values in any order; elements missing from the file stay null, or 0 for sizes.
     */
    public static class Builder {
        private String mName;
        private String mFileMd5;
        private long mFileSize;
        private String mZipMd5;
        private long mZipSize;
        private String mVdfVersion;
        private String mVdfDate;
        private String mReqMinEngine;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setFileMd5(String fileMd5) {
            mFileMd5 = fileMd5;
            return this;
        }

        public Builder setFileSize(long fileSize) {
            mFileSize = fileSize;
            return this;
        }

        public Builder setZipMd5(String zipMd5) {
            mZipMd5 = zipMd5;
            return this;
        }

        public Builder setZipSize(long zipSize) {
            mZipSize = zipSize;
            return this;
        }

        public Builder setVdfVersion(String vdfVersion) {
            mVdfVersion = vdfVersion;
            return this;
        }

        public Builder setVdfDate(String vdfDate) {
            mVdfDate = vdfDate;
            return this;
        }

        public Builder setReqMinEngine(String reqMinEngine) {
            mReqMinEngine = reqMinEngine;
            return this;
        }

        public FileEntry build() {
            return new FileEntry(this);
        }
    }
}
