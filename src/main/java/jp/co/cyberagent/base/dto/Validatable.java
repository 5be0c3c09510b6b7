/*
 * Lets a DTO report whether its required fields are filled in.
 */
package jp.co.cyberagent.base.dto;

public interface Validatable {
	boolean isValid();
}
