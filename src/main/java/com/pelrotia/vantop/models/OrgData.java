/*
 * Organisation tree response holding parent nodes, child nodes and staff lists.
 */
package com.pelrotia.vantop.models;

import java.util.List;

public class OrgData extends Entity {

    private static final long serialVersionUID = 2968941994495262746L;

    public List<Org> parents;

    public List<Staff> staffs;
    
    public List<Org> nodes;

    public boolean hasStaffs;
    
    public boolean hasLevel;
}
