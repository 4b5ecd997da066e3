package br.com.britetia.integration.facial.hikvision.module.enumerator;

/**
 * Enum que define os tipos de integração suportados, cada um com sua descrição.
 */
public enum ServerType {
	/**
	 * Each supported integration has one constant with a readable description.
	 */
	HIKVISION_PAD("Integração com PADs Hikvision"), 
	KOALA_SERVER("Integração com servidor Koala"), 
	BEWARD_PAD("Integração com PADs Beward"), 
	ZKTECO_PAD("Integração com PADs ZKTeco"), 
	CONTROLID_IDFACE("Integração com ControlID iDFace");

	/**
	 * Fixed per constant and read only through getDescription.
	 */
	private String description;

	private ServerType(final String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return this.description;
	}
}
