/*
 * Challenge details for the GRID type, holding the grid coordinates as strings.
 */
package com.zenmetor.managed.api.payload;

import java.util.List;

public class GridProperties implements ChallengeProperties {
    public List<String> coordinates;
}
