// Stand-in for ActiveAndroid's Delete query (see com.activeandroid.ActiveAndroid).
package com.activeandroid.query;

import com.activeandroid.Model;

/** new Delete().from(Type.class).where("col = ?", value).execute() */
public final class Delete {

    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
