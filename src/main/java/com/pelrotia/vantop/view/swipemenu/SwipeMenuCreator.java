package com.pelrotia.vantop.view.swipemenu;

/**
 * A MenuCreator is used to add {@link com.pelrotia.vantop.view.swipemenu.SwipeMenuItem} to
 * {@link com.pelrotia.vantop.view.swipemenu.SwipeMenu}.
 */
public interface SwipeMenuCreator {

    /**
     * Implementations add their items to the menu passed in.
     */
    public void create(SwipeMenu menu);

}
