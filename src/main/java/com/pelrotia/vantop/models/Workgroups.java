package com.pelrotia.vantop.models;

import java.util.List;

/**
 * The user's work groups, read from the "groups" array.
 */
public class Workgroups extends Entity {

    private static final long serialVersionUID = -7026117263414650931L;

    public List<Workgroup> groups;
}
