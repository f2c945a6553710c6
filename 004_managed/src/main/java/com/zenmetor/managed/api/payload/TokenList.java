/*
 * Holds tokens in a list that starts empty rather than null.
 */
package com.zenmetor.managed.api.payload;

import java.util.ArrayList;
import java.util.List;

public class TokenList {
    public List<Token> tokens = new ArrayList<>();
}
