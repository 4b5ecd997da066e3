/*
 * Two categories, each with a numeric code that Jackson writes as the enum's value and a
 * lower-case name.
 */
package br.com.britetia.integration.facial.hikvision.module.enumerator;

import com.fasterxml.jackson.annotation.JsonValue;

public enum CategoryEnum {
	EMPLOYEE(0, "employee"), VISITOR(1, "visitor");

	private final Integer code;
	private final String message;

	public String getName() {
		return this.message;
	}

	@JsonValue
	public Integer getCode() {
		return this.code;
	}

	private CategoryEnum(final Integer value, final String message) {
		this.code = value;
		this.message = message;
	}

	/**
	 * Maps an incoming category number: 1 gives EMPLOYEE, and any other value, 0 included, gives
	 * VISITOR. A null argument throws NullPointerException when the switch unboxes it.
	 */
	public static CategoryEnum getByKeyAccessCategory(final Integer category) {
		switch (category) {
		case 1:
			return EMPLOYEE;
		default:
			return VISITOR;
		}
	}
}
