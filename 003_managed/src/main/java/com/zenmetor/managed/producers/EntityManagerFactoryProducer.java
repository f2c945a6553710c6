/*
 * Passes an EntityManagerFactory built outside CDI into the container. The setter stores it in a
 * static field, and the producer exposes it as an application-scoped bean.
 */
package com.zenmetor.managed.producers;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.persistence.EntityManagerFactory;

@ApplicationScoped
public class EntityManagerFactoryProducer {

    private static volatile EntityManagerFactory entityManagerFactory;

    public static void setEntityManagerFactory(EntityManagerFactory entityManagerFactory) {
        EntityManagerFactoryProducer.entityManagerFactory = entityManagerFactory;
    }

    /**
     * This runs only once per application scope, so the setter must run before the first
     * injection, and a later call to the setter does not replace the instance already produced.
     */
    @Produces @ApplicationScoped EntityManagerFactory produceEntityManagerFactory() {
        return entityManagerFactory;
    }

}
