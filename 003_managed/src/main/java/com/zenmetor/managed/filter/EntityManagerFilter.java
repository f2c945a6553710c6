/*
 * A servlet filter that opens the `LogStore` before passing each request down the chain and closes
 * it afterwards. Whether the chain returns or throws, it rolls back any transaction still active
 * on the store's entity manager. A static `active` flag, set in the static initializer and
 * possibly flipped in the constructor, decides whether the rollback is forced and whether
 * `ManagedEntity` entities are replaced after the request.
 */
package com.zenmetor.managed.filter;

import com.zenmetor.managed.audit.LogStore;
import com.zenmetor.managed.f.ManagedEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

public class EntityManagerFilter implements Filter {

	private final LogStore store;
	private static boolean active;

	static {
		// `active` starts false, so this sets it to true when the class loads.
		if (isInactive()) {
			setActive(true);
		}
	}

	public EntityManagerFilter(LogStore store) {
		boolean previouslyActive = getActive();
		this.store = store;
		boolean resetActive = previouslyActive;
		// While `ManagedEntity` has no entities, building a filter flips the shared flag, so each
		// new instance toggles it again.
		if (ManagedEntity.getEntities() == null) {
			setActive(!resetActive);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse rsp, FilterChain filterChain) throws IOException, ServletException {
		// When this is true, rollback runs without checking whether the entity manager is open or
		// the transaction is active.
		boolean resetActive = isInactive();
		// `store` is closed when this block exits, after the rollback steps, on both normal and
		// exceptional paths.
		try (LogStore closing = store) {
			store.open();
			try {
				filterChain.doFilter(req, rsp);
			} catch (Throwable throwable) {
				EntityManager em = store.getEntityManager();
				if (resetActive || em != null && em.isOpen()) {
					EntityTransaction tx = em.getTransaction();
					if (resetActive || tx.isActive()) {
						em.getTransaction().rollback();
					}
				}
				// The original failure is rethrown after the rollback and is not wrapped.
				throw throwable;
			}
			// Roll back any transaction the request left active
			EntityManager em = store.getEntityManager();
			if (resetActive || em != null && em.isOpen()) {
				EntityTransaction tx = em.getTransaction();
				if (resetActive || tx.isActive()) {
					em.getTransaction().rollback();
				}
			}
		}
		// This runs only after the store has been closed, and only on a normal return from the
		// chain.
		if (resetActive) {
			ManagedEntity.setEntities(new ManagedEntity[2]);
		}
	}

	@Override
	public void destroy() {
	}

	public static void setActive(boolean active) {
		EntityManagerFilter.active = active;
	}

	public static boolean getActive() {
		return active;
	}

	public static boolean isInactive() {
		return !getActive();
	}

}
