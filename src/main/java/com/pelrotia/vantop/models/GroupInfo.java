package com.pelrotia.vantop.models;

/**
 * One chat room of a GroupListInfo reply; nothing reads its fields yet.
 */
public class GroupInfo extends Entity {

    private static final long serialVersionUID = 1452934772460138125L;
}
