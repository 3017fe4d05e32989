package com.pelrotia.vantop.adapter;

import android.content.Context;

import com.pelrotia.vantop.api.SharedListItem;
import com.pelrotia.vantop.common.wxapi.WXEntryFragment;
import com.pelrotia.vantop.common.wxapi.WXEntryFragmentSearch;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.utils.PublishUtils;

import java.util.List;

/**
 * The help requests: the rows of the share circle, with the request's receivers, commented,
 * praised and forwarded as help posts.
 */
public class HelpAdapter extends SharedAdapter {

    public HelpAdapter(Controller controller, Context context, List<SharedListItem> data, WXEntryFragmentSearch searchFrag, WXEntryFragment frag) {
        super(controller, context, data, searchFrag, frag);
    }

    @Override
    protected int commentType() {
        return PublishUtils.COMMENTTYPE_HELP;
    }

    @Override
    protected int forwardType() {
        return 2;
    }

    @Override
    protected boolean showReceivers() {
        return true;
    }
}
