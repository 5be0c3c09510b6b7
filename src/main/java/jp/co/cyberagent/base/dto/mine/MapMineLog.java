package jp.co.cyberagent.base.dto.mine;

import java.util.Map;

import jp.co.cyberagent.base.db.DaoEntity;
import jp.co.cyberagent.base.dto.Loggable;

/**
 * A free-form Mine log: nested maps of its values.
 */
public class MapMineLog extends Loggable implements DaoEntity {
	public Map<String, Object> map;
}
