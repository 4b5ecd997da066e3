/*
 * Provides two Jackson XML mappers that differ only in whether serialized output starts with an
 * XML declaration. Both read through a Woodstox input factory with DTDs and external entities off.
 * Because both beans have the same type, an injection point has to select one by bean name.
 */
package br.com.britetia.integration.facial.hikvision.module.config;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import javax.xml.stream.XMLInputFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class XmlMapperConfiguration {

	@Bean
	XmlMapper xmlMapperWithDeclaration() {
		final XmlFactory xmlFactory = new XmlFactory(createInputFactory(), new WstxOutputFactory());

		// Lists serialize as repeated elements with no wrapping element, and output begins with an
		// XML declaration.
		return XmlMapper.builder(xmlFactory).defaultUseWrapper(false)
				.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true).build();
	}

	@Bean
	XmlMapper xmlMapperWithoutDeclaration() {
		// Each mapper gets its own fresh input factory, so changing one mapper's parser settings
		// does not touch the other.
		final XmlFactory xmlFactory = new XmlFactory(createInputFactory(), new WstxOutputFactory());

		return XmlMapper.builder(xmlFactory).defaultUseWrapper(false)
				.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, false).build();
	}

	// Desabilita DTD e entidades externas na leitura de XML
	private static WstxInputFactory createInputFactory() {
		final WstxInputFactory inputFactory = new WstxInputFactory();
		// With both properties off, a parsed document cannot pull in external resources or expand
		// entities declared in a DTD.
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		return inputFactory;
	}
}
