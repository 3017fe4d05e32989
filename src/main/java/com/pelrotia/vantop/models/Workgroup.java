/*
 * Holds a work group's id and name as plain fields, with a no-argument constructor beside the
 * two-value one.
 */
package com.pelrotia.vantop.models;

/**
 * One personal work group; two groups are equal when their ids are.
 */
public class Workgroup extends Entity {

    private static final long serialVersionUID = 3370566012854461738L;

    public String id;

    public String name;

    public Workgroup() {
    }

    public Workgroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // A null id equals only another null id; the name never takes part, so groups with one id
        // but different names match.
        return o instanceof Workgroup && (id == null ? ((Workgroup) o).id == null : id.equals(((Workgroup) o).id));
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
