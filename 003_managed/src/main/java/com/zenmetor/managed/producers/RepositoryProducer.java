/*
 * Exposes each service held in one statically stored ServiceContainer as its own CDI bean, so
 * other code can inject the services one at a time. setServiceContainer must run before any of
 * these types is injected. After that, each producer method just reads the matching record
 * component. The container's EntityManagerFactory is not produced here.
 * EntityManagerFactoryProducer produces it and has its own setter, so both setters must be called.
 */
package com.zenmetor.managed.producers;

import com.zenmetor.managed.audit.ApprovalService;
import com.zenmetor.managed.audit.Auditor;
import com.zenmetor.managed.audit.Authenticator2;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.ConfigSource;
import com.zenmetor.managed.audit.ConnectionFactory;
import com.zenmetor.managed.audit.EntityLookup;
import com.zenmetor.managed.audit.KeyPairData;
import com.zenmetor.managed.audit.SettingsCallback;
import com.zenmetor.managed.audit.SmtpSessionFactory;
import com.zenmetor.managed.audit.StateCodec;
import com.zenmetor.managed.audit.TaskQueue;
import com.zenmetor.managed.audit.TimeSource;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;

@ApplicationScoped
public class RepositoryProducer {

    /**
     * It is volatile so that the container stored at startup is visible to whichever thread
     * triggers injection. Replacing it only affects injections made afterwards.
     */
    private static volatile ServiceContainer serviceContainer;

    public static void setServiceContainer(ServiceContainer serviceContainer) {
        RepositoryProducer.serviceContainer = serviceContainer;
    }

    /**
     * These producers have no scope annotation, so they are dependent-scoped. Each injection point
     * calls the method again and gets what the current container holds. If no container has been
     * set, the call throws a NullPointerException.
     */
    @Produces Auditor produceAuditor() {
        return serviceContainer.auditor();
    }

    @Produces ApprovalService produceApprovalService() {
        return serviceContainer.approvalService();
    }

    @Produces SmtpSessionFactory produceSmtpSessionFactory() {
        return serviceContainer.smtpSessionFactory();
    }

    @Produces EntityLookup produceEntityLookup() {
        return serviceContainer.entityLookup();
    }

    @Produces ConnectionFactory produceConnectionFactory() {
        return serviceContainer.connectionFactory();
    }

    @Produces StateCodec produceStateCodec() {
        return serviceContainer.stateCodec();
    }

    @Produces SettingsCallback produceSettingsCallback() {
        return serviceContainer.settingsCallback();
    }

    @Produces ConfigSource produceConfigSource() {
        return serviceContainer.configSource();
    }

    @Produces BytesHandler produceBytesHandler() {
        return serviceContainer.bytesHandler();
    }

    @Produces KeyPairData produceKeyPairData() {
        return serviceContainer.keyPairData();
    }

    /**
     * The method name leaves out the 2, but injection points match on the produced type
     * Authenticator2.
     */
    @Produces Authenticator2 produceAuthenticator() {
        return serviceContainer.authenticator();
    }

    @Produces TaskQueue produceTaskQueue() {
        return serviceContainer.taskQueue();
    }

    @Produces TimeSource produceTimeSource() {
        return serviceContainer.timeSource();
    }

}
