package jp.co.cyberagent.base;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.cyberagent.base.db.AsyncDaoAdapter;
import jp.co.cyberagent.base.dto.mine.MapMineLog;
import jp.co.cyberagent.base.util.DateUtil;

/**
 * A Builder API for map for MineLog API Call.
 */
public class MineLogParamsBuilder {
	private Map<String, Object> params = new HashMap<>();
	private AsyncDaoAdapter<MapMineLog> logStore;
	private Mine mine;
	private MineApi mineApi;

	public MineLogParamsBuilder(final Mine mine, final AsyncDaoAdapter logStore) {
		this.mine = mine;
		this.logStore = logStore;
		mineApi = new MineApi();
		// This runs inside the constructor, so a subclass override runs before the subclass's own
		// fields are initialised.
		fillDefaults(params);
	}

	/**
	 * A task that stores params as a MapMineLog and sends it.
	 */
	public MineLogTask build() {
		final MapMineLog log = new MapMineLog();
		log.map = params;
		return new MineLogTask(mine, mineApi, logStore, log);
	}

	/**
	 * Put key-value pair into nested map, generate map structure following the target key.
	 */
	private void putNested(final String key, final Object value, final Map<String, Object> hash) {
		if (TextUtils.isEmpty(key)) {
			return;
		}

		// A dotted key nests: "client.os" puts "os" into the map under "client". Empty segments
		// are skipped, and a non-map value on the path is replaced by a new map.
		final ArrayList<String> keyList = new ArrayList<>(Arrays.asList(key.split("\\.")));
		final String mainKey = keyList.remove(keyList.size() - 1);
		final String[] keys = keyList.toArray(new String[keyList.size()]);

		Map<String, Object> targetHash = hash;
		for (final String k : keys) {
			if (TextUtils.isEmpty(k)) {
				continue;
			}
			if (!targetHash.containsKey(k) || !(targetHash.get(k) instanceof Map)) {
				targetHash.put(k, new HashMap<String, Object>());
			}
			targetHash = (Map<String, Object>) targetHash.get(k);
		}
		targetHash.put(mainKey, value);
	}

	/**
	 * Fill respective client data into hash.
	 *
	 * If additional information is required to be sent with the request, you should extend MineLogParamsBuilder
	 * and override this function and call super(hash) first so that the default data would be provided.
	 */
	protected void fillDefaults(final Map<String, Object> map) {

		final String userId = mine.getSettings().getLoginDekaUserId();
		final List<String> ids = new ArrayList<String>();
		ids.add("np");
		// "np" is always in the id space; "as" is added only when a login user id exists.
		if (userId != null) {
			ids.add("as");
		}

		putNested("uuid", UUID.randomUUID().toString(), map);
		putNested("time", DateUtil.format(new Date()), map);
		putNested("mine_id", mine.mMineId, map);
		putNested("platform", "native", map);
		putNested("id_space", ids.toArray(new String[ids.size()]), map);

		putNested("client.ip", ClientIpSelector.select(ClientIpSelector.ClientIpKind.values()), map);
		putNested("client.os", "Android", map);
		putNested("client.os_version", android.os.Build.VERSION.RELEASE, map);
		putNested("client.device_model", android.os.Build.MODEL, map);
		putNested("client.device_id", mine.getSettings().getParrotDeviceId(), map);
		putNested("client.ad_id", mine.getSettings().mAdvertisingId, map);
		putNested("client.useragent", mine.getSettings().mUserAgent, map);

		// user
		putNested("user.as_user_id", userId, map);
		putNested("user.active_user", true, map);

		// content
		putNested("contents", new HashMap<String, Object>(), map);
	}
}
