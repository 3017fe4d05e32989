package com.pelrotia.vantop.api;

/**
 * A user in a share or help post (author, praiser, commenter); equal by userid.
 */
public class NewUser extends AbsApiData {
    public String userid;
    public String name;
    public String photo;

    @Override
    public boolean equals(Object o) {
        return o instanceof NewUser && (userid == null ? ((NewUser) o).userid == null : userid.equals(((NewUser) o).userid));
    }

    @Override
    public int hashCode() {
        return userid == null ? 0 : userid.hashCode();
    }
}
