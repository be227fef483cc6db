/*
 * Immutable holder of one firmware project's name, software version and three download URLs, made
 * Parcelable so it can pass between Android components. writeToParcel writes the five strings in a
 * fixed order, and CREATOR reads them back in that same order.
 */
package com.eltetia.android.ota_client;

import android.os.Parcel;

public class ProjectInfoImpl extends ProjectInfo {
    private final String name;
    private final String swVersion;
    private final String mcuCodeUrl;
    private final String smartBasicUrl;
    private final String testSmartBasicUrl;

    /**
     * Package-private, so instances come from code in this package or from CREATOR; any argument
     * may be null, since parcelled strings can be null.
     */
    ProjectInfoImpl(String name, String swVersion, String mcuCodeUrl, String smartBasicUrl, String testSmartBasicUrl) {
        this.name = name;
        this.swVersion = swVersion;
        this.mcuCodeUrl = mcuCodeUrl;
        this.smartBasicUrl = smartBasicUrl;
        this.testSmartBasicUrl = testSmartBasicUrl;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSwVersion() {
        return swVersion;
    }

    @Override
    public String getMcuCodeUrl() {
        return mcuCodeUrl;
    }

    @Override
    public String getSmartBasicUrl() {
        return smartBasicUrl;
    }

    @Override
    public String getTestSmartBasicUrl() {
        return testSmartBasicUrl;
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the constructor's parameter order, because createFromParcel
        // reads the five strings back by position.
        dest.writeString(name);
        dest.writeString(swVersion);
        dest.writeString(mcuCodeUrl);
        dest.writeString(smartBasicUrl);
        dest.writeString(testSmartBasicUrl);
    }

    public static final Creator<ProjectInfoImpl> CREATOR = new Creator<ProjectInfoImpl>() {
        @Override
        public ProjectInfoImpl createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString fills name and the
            // fifth fills testSmartBasicUrl.
            return new ProjectInfoImpl(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public ProjectInfoImpl[] newArray(int size) {
            return new ProjectInfoImpl[size];
        }
    };
}
