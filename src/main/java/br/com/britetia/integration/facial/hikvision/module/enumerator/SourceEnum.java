/*
 * Three constants, HIKVISION, KA and MODULE, carrying no fields or methods.
 */
package br.com.britetia.integration.facial.hikvision.module.enumerator;

public enum SourceEnum {
	HIKVISION, KA, MODULE
}
