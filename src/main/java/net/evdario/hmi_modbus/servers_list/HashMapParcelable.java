/*
 * Carries one server's attribute map through a Parcel. writeToParcel emits the map size followed
 * by alternating keys and values, and CREATOR rebuilds an entry through the Parcel constructor,
 * which must consume that same sequence. Values go through writeValue and readValue, so each must
 * be a type Parcel can write, such as the strings ServerListVariables describes.
 */
package net.evdario.hmi_modbus.servers_list;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the project's servers list, so the list can travel in intents.
 */
public class HashMapParcelable implements Parcelable {
    private HashMapServerAttrs hashMapServerAttrs;

    public HashMapParcelable(HashMapServerAttrs hashMapServerAttrs) {
        // The map is held by reference, so edits made through getHashMapServerAttrs change this
        // entry.
        this.hashMapServerAttrs = hashMapServerAttrs;
    }

    /**
     * Reads the entry count written by writeToParcel, then each key and its value.
     */
    protected HashMapParcelable(Parcel in) {
        hashMapServerAttrs = new HashMapServerAttrs();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            hashMapServerAttrs.put(key, in.readValue(getClass().getClassLoader()));
        }
    }

    public HashMapServerAttrs getHashMapServerAttrs() {
        return hashMapServerAttrs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first so the reader knows how many key and value pairs follow.
        dest.writeInt(hashMapServerAttrs.size());
        for (String key : hashMapServerAttrs.keySet()) {
            dest.writeString(key);
            dest.writeValue(hashMapServerAttrs.get(key));
        }
    }

    public static final Creator<HashMapParcelable> CREATOR = new Creator<HashMapParcelable>() {
        @Override
        public HashMapParcelable createFromParcel(Parcel in) {
            return new HashMapParcelable(in);
        }

        @Override
        public HashMapParcelable[] newArray(int size) {
            return new HashMapParcelable[size];
        }
    };
}
