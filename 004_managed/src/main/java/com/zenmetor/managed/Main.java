/*
 * Wires and starts the program in a fixed order. Configuration is loaded first, then an H2
 * database file under the data folder backs the persistence unit. The same factory, log store,
 * random source, clock and config source are shared by every service handed over below. All static
 * setters run before Weld is initialised, so the container starts with them already set.
 */
package com.zenmetor.managed;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.zenmetor.managed.audit.DefaultAuditor;
import com.zenmetor.managed.audit.DefaultConnectionFactory;
import com.zenmetor.managed.audit.FileKeyPairData;
import com.zenmetor.managed.audit.FileLicenseStore;
import com.zenmetor.managed.audit.JakartaMailSessionFactory;
import com.zenmetor.managed.audit.JpaLogStore;
import com.zenmetor.managed.audit.LogCleanupTask;
import com.zenmetor.managed.audit.MailSender;
import com.zenmetor.managed.audit.RangeFileEntityLookup;
import com.zenmetor.managed.audit.SecureBytesHandler;
import com.zenmetor.managed.audit.SyslogSender;
import com.zenmetor.managed.audit.SystemTimeSource;
import com.zenmetor.managed.audit.TaskScheduler;
import com.zenmetor.managed.audit.TypesafeConfigSource;
import com.zenmetor.managed.audit.WebSocketApprovalService;
import com.zenmetor.managed.cert.ServiceRegistry;
import com.zenmetor.managed.producers.EntityManagerFactoryProducer;
import com.zenmetor.managed.producers.RepositoryProducer;
import com.zenmetor.managed.producers.ServiceContainer;
import com.zenmetor.managed.server.JettyServerService;
import com.zenmetor.managed.server.ServerScheme;
import com.zenmetor.managed.web.ConnectionScheme;
import com.zenmetor.managed.web.ManagedServer;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

/**
 * Starts the program: the persistence unit, the services handed to CDI, the CDI container, then the admin server
 * and the authentication server. Settings come from application.conf, overridden by -D system properties;
 * the two ports may also be given as arguments (admin port, authentication port).
 */
public final class Main {

    public static void main(String[] args) throws Exception {
        Config config = ConfigFactory.load();
        Path dataFolder = Path.of(config.getString("managed.data-folder"));
        // A command-line argument wins over the configured port; a non-numeric argument throws
        // NumberFormatException and stops start-up.
        int adminPort = args.length > 0 ? Integer.parseInt(args[0]) : config.getInt("managed.admin-port");
        int authenticationPort = args.length > 1 ? Integer.parseInt(args[1]) : config.getInt("managed.authentication-port");

        EntityManagerFactory emf = Persistence.createEntityManagerFactory("managed", Map.of(
                "jakarta.persistence.jdbc.url", "jdbc:h2:file:" + dataFolder.toAbsolutePath().resolve("managed") + ";NON_KEYWORDS=USER"));
        EntityManagerFactoryProducer.setEntityManagerFactory(emf);

        JpaLogStore store = new JpaLogStore(emf);
        SecureBytesHandler bytesHandler = new SecureBytesHandler();
        SystemTimeSource timeSource = new SystemTimeSource();
        JakartaMailSessionFactory smtpSessionFactory = new JakartaMailSessionFactory();
        TypesafeConfigSource configSource = new TypesafeConfigSource(config);
        WebSocketApprovalService approvalService = new WebSocketApprovalService(store, config.getString("managed.approval-host"));
        TaskScheduler taskQueue = new TaskScheduler();
        // One ServiceContainer serves the whole program. The store, bytesHandler, timeSource and
        // configSource passed here are the same instances given to the registry and the cleanup
        // task.
        RepositoryProducer.setServiceContainer(new ServiceContainer(
                new DefaultAuditor(),
                approvalService,
                emf,
                smtpSessionFactory,
                new RangeFileEntityLookup(),
                new DefaultConnectionFactory(),
                new FileLicenseStore(Base64.getDecoder().decode(config.getString("managed.license-public-key")), dataFolder, bytesHandler),
                new SyslogSender(),
                configSource,
                bytesHandler,
                new FileKeyPairData(dataFolder, bytesHandler),
                new MailSender(config.getString("managed.sms-gateway-address"), store, smtpSessionFactory),
                taskQueue,
                timeSource));
        ServiceRegistry.setService(approvalService);
        ServiceRegistry.setStore(store);
        taskQueue.schedule(new LogCleanupTask(store, timeSource, configSource));

        WeldContainer container = new Weld().initialize();
        // The admin server starts before the authentication server, so an exception from the first
        // means the second never starts.
        container.select(ManagedServer.class).get().start(ConnectionScheme.HTTPS, adminPort);
        container.select(JettyServerService.class).get().start(ServerScheme.HTTPS, authenticationPort);
    }
}
