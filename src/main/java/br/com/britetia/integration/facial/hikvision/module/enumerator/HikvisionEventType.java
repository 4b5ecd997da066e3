/*
 * Names three kinds of Hikvision device event; the constants carry no data.
 */
package br.com.britetia.integration.facial.hikvision.module.enumerator;

public enum HikvisionEventType {
	RECOGNITION_RECORDS, UNRECOGNIZED_RECORDS, OPEN_DOOR_WITH_PASSWORD
}
