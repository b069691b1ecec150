/*
 * Data holder for one media item in a device album. It records the source file's name and size,
 * local paths for its thumbnail and full copy, text fields for resolution, date and format, and an
 * integer duration. Getters and setters pass values through unchanged with no validation, and
 * toString renders every field for logging.
 */
package com.valdelix.baselibrary.model;

@SuppressWarnings("all")
public class WifiDeviceAlbumBean {

    private String sourceFileName;
    /**
     * Zero until set. It is a long so that sizes beyond the int range fit.
     */
    private long sourceFileSize = 0;
    /**
     * Path of a locally stored thumbnail; null until set.
     */
    private String localThumPath;
    /**
     * Path of the local copy of the source file; null until set.
     */
    private String localSourceFilePath;
    private String resolvingPower;
    private String date;
    private String format;
    /**
     * Zero until set; this class fixes no unit for it.
     */
    private int duration = 0;

    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setSourceFileName(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }


    public String getLocalThumPath() {
        return localThumPath;
    }

    public void setLocalThumPath(String localThumPath) {
        this.localThumPath = localThumPath;
    }

    public long getSourceFileSize() {
        return sourceFileSize;
    }

    public void setSourceFileSize(long sourceFileSize) {
        this.sourceFileSize = sourceFileSize;
    }

    public String getLocalSourceFilePath() {
        return localSourceFilePath;
    }

    public void setLocalSourceFilePath(String localSourceFilePath) {
        this.localSourceFilePath = localSourceFilePath;
    }

    public String getResolvingPower() {
        return resolvingPower;
    }

    public void setResolvingPower(String resolvingPower) {
        this.resolvingPower = resolvingPower;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        // Null string fields appear as null inside the quotes, because string concatenation
        // renders a null reference that way.
        return "WifiDeviceAlbumBean{" +
                "sourceFileName='" + sourceFileName + '\'' +
                ", sourceFileSize=" + sourceFileSize +
                ", localThumPath='" + localThumPath + '\'' +
                ", localSourceFilePath='" + localSourceFilePath + '\'' +
                ", resolvingPower='" + resolvingPower + '\'' +
                ", date='" + date + '\'' +
                ", format='" + format + '\'' +
                ", duration=" + duration +
                '}';
    }
}
