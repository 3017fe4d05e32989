package com.pelrotia.vantop.models;

import java.io.Serializable;

/**
 * One option of a select profile field: the id sent back to the server and the label shown.
 */
public class ProfilePickerItem implements IItemName, Serializable {

    private static final long serialVersionUID = -1904362779815526671L;

    public String id;

    public String content;

    public ProfilePickerItem(String id, String content) {
        this.id = id;
        this.content = content;
    }

    @Override
    public String getItemName() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfilePickerItem && (id == null ? ((ProfilePickerItem) o).id == null : id.equals(((ProfilePickerItem) o).id));
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
