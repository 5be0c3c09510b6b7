package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.util.JsonUtil;

/**
 * Base of the DTOs: they print as their JSON.
 */
public class Loggable {

	@Override
	public String toString() {
		return JsonUtil.toJson(this);
	}
}
