/*
 * Wraps a single Location so it can travel in a Parcel: writeToParcel and CREATOR write and read
 * the same single value, and a null location round-trips as null.
 */
package jp.welvatro.respon.common.fusedlocation;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationParcelable implements Parcelable {

    public Location mLocation;

    public LocationParcelable() {
    }

    public LocationParcelable(Location location) {
        super();
        this.mLocation = location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mLocation);
    }


    public static final Creator<LocationParcelable> CREATOR = new Creator<LocationParcelable>() {

        @Override
        public LocationParcelable createFromParcel(Parcel source) {
            LocationParcelable instance = new LocationParcelable();
            // readValue needs Location's class loader to rebuild the object written by writeValue,
            // and both sides must keep the same order and count of values.
            instance.mLocation = (Location) source.readValue(Location.class.getClassLoader());
            return instance;
        }

        @Override
        public LocationParcelable[] newArray(int size) {
            return new LocationParcelable[size];
        }
    };

}
