/*
 * Holds a certificate's path, name and type, plus an optional password, and carries them across a
 * Parcel. The Parcel constructor reads the fields in exactly the order writeToParcel writes them,
 * so the two must change together.
 */
package com.cybetra.homesdk.networkManager;

import android.os.Parcel;
import android.os.Parcelable;

public class CertificateConfig implements Parcelable {

    private String certPath;
    private String certName;
    /**
     * Parceled as the enum ordinal, or -1 for null; for example, the third CertificateType
     * constant travels as 2, so reordering the enum changes what a reader decodes.
     */
    private CertificateType certType;
    /**
     * The public constructor leaves this null; it is set only through setUserCertPwd or by reading
     * a Parcel.
     */
    private String userCertPwd;

    public CertificateConfig(String certPath, String certName, CertificateType certType) {
        this.certPath = certPath;
        this.certName = certName;
        this.certType = certType;
    }

    protected CertificateConfig(Parcel in) {
        certPath = in.readString();
        certName = in.readString();
        int tmpCertType = in.readInt();
        certType = tmpCertType == -1 ? null : CertificateType.values()[tmpCertType];
        userCertPwd = in.readString();
    }

    public String getCertPath() {
        return certPath;
    }

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    public String getCertName() {
        return certName;
    }

    public void setCertName(String certName) {
        this.certName = certName;
    }

    public CertificateType getCertType() {
        return certType;
    }

    public void setCertType(CertificateType certType) {
        this.certType = certType;
    }

    public String getUserCertPwd() {
        return userCertPwd;
    }

    public void setUserCertPwd(String userCertPwd) {
        this.userCertPwd = userCertPwd;
    }

    @Override
    public String toString() {
        return "CertificateConfig{" +
                "certPath='" + certPath + '\'' +
                ", certName='" + certName + '\'' +
                ", certType=" + certType +
                ", userCertPwd='" + userCertPwd + '\'' +
                '}';
    }

    public static final Creator<CertificateConfig> CREATOR = new Creator<CertificateConfig>() {
        @Override
        public CertificateConfig createFromParcel(Parcel in) {
            return new CertificateConfig(in);
        }

        @Override
        public CertificateConfig[] newArray(int size) {
            return new CertificateConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because nothing written here is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(certPath);
        dest.writeString(certName);
        dest.writeInt(certType == null ? -1 : certType.ordinal() );
        dest.writeString(userCertPwd);
    }
}
