/*
 * Functional interface that takes three arguments and returns nothing, a three-argument form of
 * Consumer.
 */
package br.com.britetia.integration.facial.hikvision.module.service.helper;

@FunctionalInterface
public interface TriConsumer<A, B, C> {

    void accept(A a, B b, C c);
}
