package com.pelrotia.vantop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.api.Comment;
import com.pelrotia.vantop.api.NewUser;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.ui.messages.EmojiFragment;
import com.pelrotia.vantop.utils.PublishUtils;

import java.util.List;

/**
 * The comments of a post, one "name: text" row each ("name reply other: text" for a reply).
 * Tapping someone else's comment opens the editor to reply to him; the post's row in the feed,
 * when the feed is the screen on top, is then reloaded once the user comes back.
 */
public class CommentItemAdapter extends BaseAdapter {

    private final Context context;
    private final List<Comment> comments;
    private final String topicId;
    private final Controller controller;
    /** The post's author. */
    private final String uid;
    private final int type;
    private String typeId;
    private int position = -1;

    public CommentItemAdapter(Context context, List<Comment> comments, String topicId, Controller controller, String uid, int type) {
        this.context = context;
        this.comments = comments;
        this.topicId = topicId;
        this.controller = controller;
        this.uid = uid;
        this.type = type;
    }

    /**
     * The post's row in the feed.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The id replies are sent for; the post's own id until set.
     */
    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public List<Comment> getList() {
        return comments;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Comment getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.commentlist_item_layout, parent, false);
        }
        Comment comment = comments.get(position);
        final NewUser author = SharedAdapter.data(comment, NewUser.class);
        String name = author == null ? "" : author.name;
        String replyTo = comment.getJson().optString("replayUser");
        if (replyTo.length() > 0) {
            name += " " + context.getString(R.string.list_item_reply) + " " + replyTo;
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(name + ": ");
        ((TextView) convertView.findViewById(R.id.tv_comment)).setText(EmojiFragment.getEmojiContent(context, comment.content));
        convertView.setOnClickListener(author == null || author.userid.equals(controller.account().uid) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = typeId != null ? typeId : topicId;
                SharedAdapter.reloadLater(controller.fragment(), id, uid, "", CommentItemAdapter.this.position);
                PublishUtils.addComment(context, controller, type, id, uid, author.userid, author.name);
            }
        });
        return convertView;
    }
}
