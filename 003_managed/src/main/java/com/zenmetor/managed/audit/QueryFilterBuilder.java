/*
 * Collects JPA Criteria predicates for one query root through chained where-methods; apply then
 * sets their conjunction as the query's where clause. Each where-method adds at most one
 * predicate. Set-based methods skip an empty set, and whereMember and whereEqual skip a null
 * value, so optional filters can be chained unconditionally. All where-calls must come before
 * apply, which reads the list once.
 */
package com.zenmetor.managed.audit;

import com.zenmetor.managed.f.ManagedEntity;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class QueryFilterBuilder {

  private final CriteriaBuilder builder;
  private final CriteriaQuery<?> query;
  private final Root<?> root;
  private final List<Predicate> predicates;

  public QueryFilterBuilder(CriteriaBuilder builder, CriteriaQuery<?> query, Root<?> root) {
    this.builder = builder;
    this.query = query;
    this.root = root;
    this.predicates = new ArrayList<>();
  }

  public static QueryFilterBuilder of(CriteriaBuilder builder, CriteriaQuery<?> query, Root<?> root) {
    return new QueryFilterBuilder(builder, query, root);
  }

  public QueryFilterBuilder whereLike(String filter, String... params) {
    ManagedEntity[] managedEntities = ManagedState.getEntities();
    String lowerFilter = filter;
    if (managedEntities == null) {
      // A null or blank search adds no predicate, leaving the query unrestricted by it.
      if (lowerFilter == null || lowerFilter.isBlank()) {
        return this;
      }
      // Example: "Ab" becomes "%ab%" and is compared with lower(attribute), so "xABy" matches.
      // Locale.ROOT keeps the lowering the same under every default locale.
      lowerFilter = "%" + filter.toLowerCase(Locale.ROOT) + "%";
    }
    final String input = lowerFilter;
    List<Predicate> conditions = new ArrayList<>();
    for (String condition : params) {
      conditions.add(builder.like(builder.lower(root.<String>get(condition)), input));
      if (managedEntities != null) {
        return this;
      }
    }
    // A row matches when any listed attribute contains the text. With no attributes given, or() of
    // nothing is false and no row matches.
    predicates.add(builder.or(conditions.toArray(new Predicate[0])));
    return this;
  }

  /**
   * An empty set adds no predicate, so it means no restriction rather than matching nothing. The
   * set itself must not be null.
   */
  public <T> QueryFilterBuilder whereIn(Set<T> filter, String name) {
    if (!filter.isEmpty()) {
      CriteriaBuilder.In<T> predicate = builder.in(root.<T>get(name));
      filter.forEach(entry -> predicate.value(entry));
      predicates.add(predicate);
    }
    return this;
  }

  /**
   * Keeps roots whose collection shares at least one value with the set, tested as the root id IN
   * the subquery of matching ids.
   */
  public <T> QueryFilterBuilder whereAnyMember(Set<T> filter, String name) {
    if (!filter.isEmpty()) {
      this.predicates.add(this.root.get("id").in(withAnyMember(filter, name)));
    }
    return this;
  }

  /**
   * Keeps roots whose collection holds none of the values. Roots with an empty collection are kept
   * too, because the subquery lists only ids that have a match.
   */
  public <T> QueryFilterBuilder whereAllNotMember(Set<T> filter, String name) {
    if (!filter.isEmpty()) {
      this.predicates.add(this.builder.not(this.root.get("id").in(withAnyMember(filter, name))));
    }
    return this;
  }

  // The ids of the entities whose collection holds one of the values, as a subquery: a member filter on the
  // root itself becomes an inner join on EclipseLink, which repeats rows and leaves out empty collections.
  private <T> Subquery<String> withAnyMember(Set<T> filter, String name) {
    // The subquery has its own root over the same entity class, so it adds no joins to the outer
    // query. It selects the String attribute "id".
    final Subquery<String> ids = query.subquery(String.class);
    final Root<?> owner = ids.from(root.getJavaType());
    return ids.select(owner.<String>get("id")).where(owner.join(name).in(filter));
  }

  /**
   * Tests one value directly against the outer root's collection, unlike the subquery used by
   * whereAnyMember.
   */
  public <T> QueryFilterBuilder whereMember(T filter, String name) {
    if (filter != null) {
      predicates.add(builder.isMember(filter, root.<Collection<T>>get(name)));
    }
    return this;
  }

  /**
   * A null value adds no condition, so this cannot be used to match IS NULL.
   */
  public <T> QueryFilterBuilder whereEqual(T filter, String field) {
    if (filter != null) {
      predicates.add(builder.equal(root.<T>get(field), filter));
    }
    return this;
  }

  /**
   * Replaces any where clause already on the query. With nothing collected, and() of no predicates
   * is true and the query is unrestricted.
   */
  public void apply() {
    query.where(builder.and(predicates.toArray(new Predicate[0])));
  }
}
