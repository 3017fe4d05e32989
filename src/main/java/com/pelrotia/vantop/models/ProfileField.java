package com.pelrotia.vantop.models;

import java.util.Map;

/**
 * One profile field as the server sends it: {id, name, type, status, content, spec}. type is "S"
 * select (spec maps option ids to labels), "D" date, "N"/"P" phone, "E" email; status tells
 * whether the field is editable (in the edit form) or can be acted on (in the profile).
 */
public class ProfileField {

    public String id;

    public String name;

    public String type;

    public boolean status;

    public Map<String, String> spec;

    public String content;

    public ProfilePickerItem selectedItem;

    @SuppressWarnings("unchecked")
    public static ProfileField build(Map<String, Object> map) {
        ProfileField field = new ProfileField();
        field.id = string(map.get("id"));
        field.name = string(map.get("name"));
        field.type = string(map.get("type"));
        field.status = Boolean.parseBoolean(String.valueOf(map.get("status")));
        field.content = string(map.get("content"));
        field.spec = (Map<String, String>) map.get("spec");
        // A select field starts on the option whose label is the shown content.
        if (field.spec != null) {
            for (Map.Entry<String, String> entry : field.spec.entrySet()) {
                if (entry.getValue().equals(field.content)) {
                    field.selectedItem = new ProfilePickerItem(entry.getKey(), entry.getValue());
                }
            }
        }
        return field;
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }
}
