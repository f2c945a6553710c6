package com.zenmetor.managed.dto;

/**
 * No constraints: a null name, a null description or any length passes.
 */
public class DescribedEntity implements Form {

    public String name;
    public String description;

}
