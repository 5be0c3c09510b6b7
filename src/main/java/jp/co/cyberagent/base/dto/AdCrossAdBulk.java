/*
 * A deprecated list of AdCrossAd results that prints as JSON through Loggable.
 */
package jp.co.cyberagent.base.dto;

import java.util.List;

@Deprecated
public class AdCrossAdBulk extends Loggable {
	public List<AdCrossAd> results;
}
