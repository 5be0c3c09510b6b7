package jp.co.cyberagent.base.dto;

/**
 * A product on sale, as Parrot lists it.
 */
public class ParrotProduct extends Loggable {
	public String product_id;

	public String name;

	public String price;
}
