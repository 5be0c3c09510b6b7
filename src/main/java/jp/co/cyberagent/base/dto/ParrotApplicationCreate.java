/*
 * Carries only a ParrotLog, which stays null until set.
 */
package jp.co.cyberagent.base.dto;

public class ParrotApplicationCreate extends Loggable {
	public ParrotLog log;
}
