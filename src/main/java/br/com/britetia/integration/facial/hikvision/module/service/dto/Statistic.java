/*
 * Lombok data holder with a builder for three string tags and a Long time.
 */
package br.com.britetia.integration.facial.hikvision.module.service.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Statistic {

	private String tag1;
	private String tag2;
	private Long time;
	private String tag3;
}
