/*
 * Holds one cross ad's fields and flattens them to and from an Android Parcel, carrying its
 * creatives as a typed list of AdCrossCreative.
 */
package jp.co.cyberagent.base.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 広告一つ分のクロス広告データ．
 */
@Deprecated
public class AdCrossAd extends Loggable implements Parcelable {

	public int status;

	public String type;

	public List<AdCrossCreative> creatives;

	public int pid;

	public int width;

	public int height;

	public String target;

	public boolean overlay;

	public int interval;

	/**
	 * Android finds this creator by the field name CREATOR when unparceling, and it rebuilds each
	 * ad through the Parcel constructor.
	 */
	public static Parcelable.Creator<AdCrossAd> CREATOR = new Parcelable.Creator<AdCrossAd>() {
		public AdCrossAd createFromParcel(Parcel in) {
			return new AdCrossAd(in);
		}

		public AdCrossAd[] newArray(int size) {
			return new AdCrossAd[size];
		}
	};

	public AdCrossAd() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. A change to either side
	 * must be made in the other too, or every later field shifts.
	 */
	public AdCrossAd(Parcel in) {
		this.status = in.readInt();
		this.type = in.readString();

		// The empty list is created first because readTypedList fills an existing list instead of
		// returning one.
		this.creatives = new ArrayList<AdCrossCreative>();
		in.readTypedList(this.creatives, AdCrossCreative.CREATOR);

		this.pid = in.readInt();
		this.width = in.readInt();
		this.height = in.readInt();
		this.target = in.readString();
		// The boolean travels as an int, 1 for true and 0 for false.
		this.overlay = in.readInt() != 0;
		this.interval = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(this.status);
		parcel.writeString(this.type);
		parcel.writeTypedList(this.creatives);
		parcel.writeInt(this.pid);
		parcel.writeInt(this.width);
		parcel.writeInt(this.height);
		parcel.writeString(this.target);
		parcel.writeInt(this.overlay ? 1 : 0);
		parcel.writeInt(this.interval);
	}
}
