/*
 * Runs PasscodeGridResource inside a RESTEasy mock dispatcher with a proxy repository, and checks
 * that a missing or zero page parameter is answered as page 1.
 */
package com.zenmetor.managed.api.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.SystemTimeSource;
import com.zenmetor.managed.f.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.spi.Dispatcher;
import org.junit.jupiter.api.Test;

class PasscodeGridResourceTest {

    /** One grid matches; the repository answers the calls the list makes. */
    private static ManagedRepository repositoryWithOneGrid() {
        // Any repository method beyond the four named throws UnsupportedOperationException, so if
        // listing starts making other calls the test fails instead of getting a silent default.
        return (ManagedRepository) Proxy.newProxyInstance(ManagedRepository.class.getClassLoader(),
                new Class<?>[] {ManagedRepository.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "countPasscodeGridsByUser", "countPasscodeGrids" -> 1L;
                    case "findPasscodeGridsPage" -> List.of();
                    case "getSettings" -> new Settings();
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    private static String list(String query) throws Exception {
        // The resource is built with new, so its fields are set by reflection before it is
        // registered as a singleton.
        PasscodeGridResource resource = new PasscodeGridResource();
        inject(resource, "passcodeGridService", repositoryWithOneGrid());
        inject(resource, "timeService", new SystemTimeSource());
        Dispatcher dispatcher = MockDispatcherFactory.createDispatcher();
        dispatcher.getRegistry().addSingletonResource(resource);
        MockHttpResponse response = new MockHttpResponse();
        dispatcher.invoke(MockHttpRequest.get("/passcode-grids/" + query), response);
        // The body serves as the failure message, so a non-200 status shows what the resource
        // answered.
        assertEquals(200, response.getStatus(), response.getContentAsString());
        return response.getContentAsString();
    }

    /**
     * getDeclaredField finds only fields declared on the class itself, and throws
     * NoSuchFieldException unless the name matches exactly.
     */
    private static void inject(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    void aListWithoutOrBelowTheFirstPageShowsTheFirstPage() throws Exception {
        // These are plain substring matches, so they expect compact JSON with no space after the
        // colon.
        assertTrue(list("").contains("\"currentPage\":1"));
        assertTrue(list("?page=0").contains("\"currentPage\":1"));
    }
}
