/*
 * Looks up a display name, a user and a group by dn, each returned as an Optional.
 */
package com.zenmetor.managed.audit;

import java.util.Optional;

public interface EntityLookup {
  Optional<String> findDisplayName(String dn);
  Optional<IpLocation> findUser(String dn); 
  Optional<Coordinates> findGroup(String dn);
}
