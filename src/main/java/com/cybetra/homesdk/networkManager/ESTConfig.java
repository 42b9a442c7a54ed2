/*
 * Holds EST connection settings together with the text of a certificate file, and carries all
 * seven fields across a Parcel. The certificate text is read from disk when the path is given,
 * either in the full constructor or in setCertificateFilePath, and is then kept in certData.
 * Because the parcel carries certData itself, the receiving side gets the contents without reading
 * the path.
 */
package com.cybetra.homesdk.networkManager;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cybetra.homesdk.common.PrintLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ESTConfig implements Parcelable {

    private String url;
    private String port;
    private String alias ;
    private String estUsername ;
    private String estPassword ;
    private String certificateFilePath;
    /**
     * A snapshot taken when the path was given; later edits to the file are not picked up unless
     * the path is set again.
     */
    private String certData;


    /**
     * Leaves every field null, including certData.
     */
    public ESTConfig() {}

    public ESTConfig(String url, String port, String estUsername, String estPassword, String alias,String certificateFilePath) {
        this.url = url;
        this.estUsername = estUsername;
        this.estPassword = estPassword;
        this.port =port;
        this.certificateFilePath = certificateFilePath;
        this.alias = alias;
        // With a null or empty path, certData stays null here.
        if (!TextUtils.isEmpty(certificateFilePath)) {
            this.certData = getFileData(certificateFilePath);
        }
    }

    /**
     * Reads the seven strings in the order writeToParcel writes them; certData comes from the
     * parcel, not from the file.
     */
    protected ESTConfig(Parcel in) {
        url = in.readString();
        port = in.readString();
        alias = in.readString();
        estUsername = in.readString();
        estPassword = in.readString();
        certificateFilePath = in.readString();
        certData = in.readString();
    }

    public static final Creator<ESTConfig> CREATOR = new Creator<ESTConfig>() {
        @Override
        public ESTConfig createFromParcel(Parcel in) {
            return new ESTConfig(in);
        }

        @Override
        public ESTConfig[] newArray(int size) {
            return new ESTConfig[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getEstUsername() {
        return estUsername;
    }

    public void setEstUsername(String estUsername) {
        this.estUsername = estUsername;
    }

    public String getEstPassword() {
        return estPassword;
    }

    public void setEstPassword(String estPassword) {
        this.estPassword = estPassword;
    }

    public String getCertificateFilePath() {
        return certificateFilePath;
    }

    public void setCertificateFilePath(String certificateFilePath) {
        this.certificateFilePath = certificateFilePath;
        // Reloads certData at once; an empty path sets it to "", unlike the constructor, which
        // leaves it null.
        setCertData(getFileData(certificateFilePath));
    }

    public String getCertData() {
        return certData;
    }

    /**
     * Overwrites certData without touching certificateFilePath, so afterwards the two need not
     * match.
     */
    public void setCertData(String certData) {
        this.certData = certData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the whole file line by line, for example "A\r\nB" becomes "A\nB\n", because readLine
     * drops each terminator and "\n" is appended after every line, the last included.
     */
    private String getFileData(String filePath){
        String readData = "";
        try {
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                try (FileInputStream fis = new FileInputStream(file)) {
                    InputStreamReader isr = new InputStreamReader(fis);
                    BufferedReader bufferedReader = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    // readData is assigned only after the loop ends, so an IOException partway
                    // through leaves it at "".
                    readData= sb.toString();
                }
            } else {
                PrintLog.d(" Certificate File is empty ");
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        PrintLog.d("readData >>>>> " + readData);
        return readData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order of the Parcel constructor.
        dest.writeString(url);
        dest.writeString(port);
        dest.writeString(alias);
        dest.writeString(estUsername);
        dest.writeString(estPassword);
        dest.writeString(certificateFilePath);
        dest.writeString(certData);
    }
}
