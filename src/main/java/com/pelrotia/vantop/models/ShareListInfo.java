/*
 * Shared-item list response carrying the page items plus the nextId value.
 */
package com.pelrotia.vantop.models;

import com.pelrotia.vantop.api.SharedListItem;

import java.util.List;

public class ShareListInfo extends Entity {

    private static final long serialVersionUID = -3655088276405939585L;

    public String nextId;

    public List<SharedListItem> data;

}
