// Stand-in for ActiveAndroid's Select query (see com.activeandroid.ActiveAndroid).
package com.activeandroid.query;

import com.activeandroid.Model;

/** new Select().from(Type.class).where("col = ?", value).orderBy("col DESC").execute() */
public final class Select {

    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
