// Stand-in for ActiveAndroid's From (see com.activeandroid.ActiveAndroid): the body of a Select or a
// Delete; values are bound as parameters.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class From {

    private final Class<? extends Model> type;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<String> arguments = new ArrayList<String>();
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    /** Adds a condition; several are joined with AND. Booleans bind as 1 and 0. */
    public From where(String clause, Object... args) {
        where.append(where.length() == 0 ? "" : " AND ").append('(').append(clause).append(')');
        for (Object arg : args) {
            arguments.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** The matching rows; a Delete removes them and returns an empty list. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return (List<T>) run(null);
    }

    /** The first matching row, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        List<? extends Model> rows = run("1");
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    private List<? extends Model> run(String limit) {
        String[] args = arguments.toArray(new String[0]);
        String selection = where.length() == 0 ? null : where.toString();
        if (delete) {
            Model.database(type).delete(Model.tableName(type), selection, args);
            return Collections.emptyList();
        }
        Cursor cursor = Model.database(type).query(Model.tableName(type), null, selection, args, null, null, orderBy, limit);
        try {
            List<Model> rows = new ArrayList<Model>(cursor.getCount());
            while (cursor.moveToNext()) {
                rows.add(Model.load(type, cursor));
            }
            return rows;
        } finally {
            cursor.close();
        }
    }
}
