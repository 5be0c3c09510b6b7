/*
 * Holds one creative of a cross ad and parcels it. The string option map is carried inside a
 * Bundle as numbered key and value entries. getTargetViewOption reads the target_view entry of
 * that map.
 */
package jp.co.cyberagent.base.dto;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class AdCrossCreative extends Loggable implements Parcelable {

	public int cid;

	public String text;

	public String title;

	public String description;

	public String html;

	public String click_url;

	public String img_url;

	public Map<String, String> option;

	/**
	 * Each map entry i is stored under MAP_KEY+i and MAP_VALUE+i, and the entry count is stored
	 * under MAP_SIZE.
	 */
	private static final String MAP_SIZE = "map_size";

	private static final String MAP_KEY = "map_key";

	private static final String MAP_VALUE = "map_value";

	public static final Parcelable.Creator<AdCrossCreative> CREATOR = new Parcelable.Creator<AdCrossCreative>() {
		public AdCrossCreative createFromParcel(Parcel in) {
			return new AdCrossCreative(in);
		}

		public AdCrossCreative[] newArray(int size) {
			return new AdCrossCreative[size];
		}
	};

	public AdCrossCreative() {
	}

	public AdCrossCreative(Parcel in) {
		this.cid = in.readInt();
		this.text = in.readString();
		this.title = in.readString();
		this.description = in.readString();
		this.html = in.readString();
		this.click_url = in.readString();
		this.img_url = in.readString();

		// writeToParcel always writes a Bundle, so this branch runs for every parcel it produced.
		// For a null or empty map the Bundle has no MAP_SIZE, getInt yields 0, and option becomes
		// an empty map rather than null.
		Bundle data = in.readBundle();
		if (data != null) {
			this.option = new HashMap<String, String>();
			int map_size = data.getInt(MAP_SIZE);
			for (int i = 0; i < map_size; i++) {
				this.option.put(
						data.getString(MAP_KEY + i),
						data.getString(MAP_VALUE + i)
				);
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.cid);
		dest.writeString(this.text);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeString(this.html);
		dest.writeString(this.click_url);
		dest.writeString(this.img_url);

		Bundle data = new Bundle();
		if (this.option != null && !this.option.isEmpty()) {
			data.putInt(MAP_SIZE, this.option.size());
			// Indexes follow the map's iteration order. For example, two entries go to
			// map_key0/map_value0 and map_key1/map_value1, and reading needs only the count.
			int index = 0;
			for (Map.Entry<String, String> entry : this.option.entrySet()) {
				data.putString(MAP_KEY + index, entry.getKey());
				data.putString(MAP_VALUE + index, entry.getValue());
				index++;
			}
		}
		dest.writeBundle(data);
	}

	/**
	 * Returns null when there is no option map. Otherwise the target_view value, which may itself
	 * be null, is passed to AdCrossOptionTargetView.of.
	 */
	public AdCrossOptionTargetView getTargetViewOption() {
		return this.option == null ? null : AdCrossOptionTargetView.of(this.option.get("target_view"));
	}
}
