/*
 * Wraps a Class so it can travel inside a Bundle extra. writeToParcel stores the Class as a
 * Serializable, and CREATOR rebuilds the holder through the Parcel constructor, which reads the
 * Class back.
 */
package org.nortalia.localNotificationLibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class ActivityClassHolder implements Parcelable {
    private Class activityClass;
    public ActivityClassHolder(Class activityClass){
        this.activityClass = activityClass;
    }
    public Class getActivityClass(){
        return this.activityClass;
    }
    public ActivityClassHolder(Parcel source) {
        readFromParcel(source);
    }
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.activityClass);
    }

    /**
     * Must read exactly what writeToParcel wrote, in the same order. The cast assumes the stored
     * value is a Class.
     */
    public void readFromParcel(Parcel source) {
        this.activityClass = (Class)source.readSerializable();
    }

    public static final Creator CREATOR
            = new Creator() {
        public ActivityClassHolder createFromParcel(Parcel in) {
            return new ActivityClassHolder(in);
        }

        public ActivityClassHolder[] newArray(int size) {
            return new ActivityClassHolder[size];
        }
    };
}
