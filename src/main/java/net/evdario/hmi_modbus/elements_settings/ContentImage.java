package net.evdario.hmi_modbus.elements_settings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image stored in the project: its encoded bytes (PNG, see DbBitmapUtility) and the name of
 * the file it came from. Lists of it travel between activities, hence Parcelable.
 */
public class ContentImage implements Parcelable {
    private byte[] content;
    private String fileName;

    public ContentImage(byte[] content, String fileName) {
        this.content = content;
        this.fileName = fileName;
    }

    protected ContentImage(Parcel in) {
        content = in.createByteArray();
        fileName = in.readString();
    }

    public byte[] getContent() {
        return content;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(content);
        dest.writeString(fileName);
    }

    public static final Creator<ContentImage> CREATOR = new Creator<ContentImage>() {
        @Override
        public ContentImage createFromParcel(Parcel in) {
            return new ContentImage(in);
        }

        @Override
        public ContentImage[] newArray(int size) {
            return new ContentImage[size];
        }
    };
}
