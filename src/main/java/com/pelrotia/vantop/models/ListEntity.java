package com.pelrotia.vantop.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A list reply: the rows under "data", and whether another page follows.
 */
public class ListEntity<T> extends Entity {

    private static final long serialVersionUID = -5188402365283719017L;

    @SerializedName("data")
    public List<T> datas;

    public boolean hasMore;
}
