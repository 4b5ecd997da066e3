package br.com.britetia.integration.facial.hikvision.module.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.event.SimpleApplicationEventMulticaster;

@Configuration
public class ObjectMapperConfiguration {

	// Plain JSON: MQTT payloads, alert-stream events and device error bodies
	@Bean
	@Primary
	ObjectMapper withRootDisabled() {
		return createObjectMapper();
	}

	// Wraps requests in their @JsonRootName (MaskDetection, UserInfo...), reads answers as they come
	@Bean
	ObjectMapper withRootEnabled() {
		return createObjectMapper().enable(SerializationFeature.WRAP_ROOT_VALUE);
	}

	@Bean
	ObjectMapper withRootWrapUnwrap() {
		return createObjectMapper().enable(SerializationFeature.WRAP_ROOT_VALUE).enable(DeserializationFeature.UNWRAP_ROOT_VALUE);
	}

	// Reads {"setting":{...}} from the receiver-settings topic
	@Bean
	ObjectMapper objectMapperUnwraper() {
		return createObjectMapper().enable(DeserializationFeature.UNWRAP_ROOT_VALUE);
	}

	// Carries the terminals' recognition events to SystemCallbackService; injected only by its qualifier
	@Bean(defaultCandidate = false)
	ApplicationEventMulticaster applicationEventMulticasterForCallbacks(BeanFactory beanFactory) {
		final SimpleApplicationEventMulticaster multicaster = new SimpleApplicationEventMulticaster(beanFactory);
		multicaster.addApplicationListenerBean("systemCallbackService");
		return multicaster;
	}

	private static ObjectMapper createObjectMapper() {
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
}
