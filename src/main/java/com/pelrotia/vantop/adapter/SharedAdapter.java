/*
 * Binds each SharedListItem of a list it shares with its host to a recycled share_item row. The
 * author, the forwarded post, the pictures and the comments are read as nested models through
 * data() and getArrayData. The voice clips, receivers and praisers are read straight from the
 * item's JSON. Taps push profile, comment-list and forward screens through the controller.
 * Collect, delete and praise make a network call, then change the item or the list in place and
 * call notifyDataSetChanged. Subclasses change the comment type, the forward kind and the
 * receivers line through three protected hooks.
 */
package com.pelrotia.vantop.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.api.AbsApiData;
import com.pelrotia.vantop.api.Comment;
import com.pelrotia.vantop.api.ImageInfo;
import com.pelrotia.vantop.api.JsonDataFactory;
import com.pelrotia.vantop.api.NewUser;
import com.pelrotia.vantop.api.SharedListItem;
import com.pelrotia.vantop.common.MediaManager;
import com.pelrotia.vantop.common.NewPublishedFragment;
import com.pelrotia.vantop.common.commentandpraise.CommentAndPraiseListFragment;
import com.pelrotia.vantop.common.weiboapi.WBShareActivity;
import com.pelrotia.vantop.common.wxapi.WXEntryFragment;
import com.pelrotia.vantop.common.wxapi.WXEntryFragmentSearch;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.ui.messages.EmojiFragment;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;
import com.pelrotia.vantop.ui.settings.ShareCollectionFragment;
import com.pelrotia.vantop.utils.PublishConstants;
import com.pelrotia.vantop.utils.PublishUtils;
import com.pelrotia.vantop.view.NoScrollGridView;
import com.pelrotia.vantop.view.NoScrollListview;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The posts of the share circle: author, text, pictures, voice clips, the post it forwards,
 * place, who praised it and its comments, with buttons to forward, comment and praise, and more
 * (collect or uncollect, delete one's own, send to WeChat or Weibo); a tap on the row lists all its
 * comments and praises. One of the two hosts is given; the row a comment is
 * written for is recorded on it, so the host reloads that row when it shows again, and a forward
 * asks it to reload the whole list.
 */
public class SharedAdapter extends BaseAdapter {

    protected final Controller controller;
    protected final Context context;
    /**
     * The same list object the host passed in and gets back from getData; collect and delete
     * remove items from it directly.
     */
    private final List<SharedListItem> data;
    /**
     * Either host may be null; where both are checked, searchFrag is used first.
     */
    private final WXEntryFragmentSearch searchFrag;
    private final WXEntryFragment frag;
    /**
     * A null author photo counts as an empty URI, so it shows default_photo just as a failed load
     * does.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageOnFail(R.drawable.default_photo)
            .showImageForEmptyUri(R.drawable.default_photo)
            .build();

    public SharedAdapter(Controller controller, Context context, List<SharedListItem> data, WXEntryFragmentSearch searchFrag, WXEntryFragment frag) {
        this.controller = controller;
        this.context = context;
        this.data = data;
        this.searchFrag = searchFrag;
        this.frag = frag;
    }

    /**
     * The live list the rows show.
     */
    public List<SharedListItem> getData() {
        return data;
    }

    /** The comment and praise type of these posts (PublishUtils.COMMENTTYPE_*). */
    protected int commentType() {
        return PublishUtils.COMMENTTYPE_SHARE;
    }

    /** The forward kind NewPublishedFragment sends these posts with: 1 share, 2 help. */
    protected int forwardType() {
        return 1;
    }

    /** Whether a row lists the post's receivers. */
    protected boolean showReceivers() {
        return false;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public SharedListItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled with their ViewHolder in the tag, so every view below gets its text,
        // visibility and listener on each bind; otherwise values from another post would stay.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.share_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final SharedListItem item = data.get(position);
        // The author is null when the item has no "newuser" object; each use below then falls back
        // to an empty string or to no listener.
        final NewUser author = data(item, NewUser.class);
        ImageLoader.getInstance().displayImage(author == null ? null : author.photo, holder.avatar, options);
        // Setting a null listener clears one left by the post this row showed before.
        holder.avatar.setOnClickListener(author == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.pushFragment(ProfileFragment.newInstance("org", author.userid));
            }
        });
        holder.name.setText(author == null ? "" : author.name);
        holder.time.setText(item.timestamp);
        showText(holder.content, item.content);
        showImages(holder.images, item);
        showVoices(holder.voices, item);
        showText(holder.address, item.address);

        // The forwarded post is a nested SharedListItem under the "sharedlistitem" key; when it is
        // absent, the whole forward block is hidden.
        final SharedListItem forwarded = data(item, SharedListItem.class);
        holder.forwardView.setVisibility(forwarded == null ? View.GONE : View.VISIBLE);
        if (forwarded != null) {
            NewUser forwardedAuthor = data(forwarded, NewUser.class);
            // A forwarded post with state "2" shows the raw_deleted string and no pictures.
            // Otherwise the text reads "@" plus the author's name, ": " and the content, so name N
            // and content C give "@N: C".
            holder.forwardText.setText("2".equals(forwarded.state) ? context.getString(R.string.raw_deleted)
                    : EmojiFragment.getEmojiContent(context, "@" + (forwardedAuthor == null ? "" : forwardedAuthor.name) + ": " + forwarded.content));
            showImages(holder.forwardImages, "2".equals(forwarded.state) ? null : forwarded);
        }

        holder.receivers.setVisibility(showReceivers() ? View.VISIBLE : View.GONE);
        if (showReceivers()) {
            // The receivers are JSON objects, so names() reads their "name" fields.
            holder.receiverNames.setText(names(item.getJson().optJSONArray("receivers"), true));
        }

        // prise_list holds plain name strings; the line is hidden when no names join up.
        holder.praisers.setText(names(item.getJson().optJSONArray("prise_list"), false));
        holder.praisers.setVisibility(holder.praisers.length() == 0 ? View.GONE : View.VISIBLE);
        // The label string is followed by a space and the count, so 3 praises give the label and "
        // 3".
        holder.praise.setText(context.getString(R.string.list_item_praise) + " " + item.praises);
        holder.praise.setTextColor(context.getResources().getColor(item.ispraise ? R.color.praise_red : R.color.comment_grey));
        holder.praise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                praise(item);
            }
        });

        // A fresh CommentItemAdapter is built on every bind, with the row's position, so a
        // recycled row never shows the comments of another post.
        List<Comment> comments = item.getArrayData(Comment.class);
        holder.comments.setVisibility(comments.isEmpty() ? View.GONE : View.VISIBLE);
        CommentItemAdapter commentAdapter = new CommentItemAdapter(context, comments, item.topicId, controller,
                author == null ? "" : author.userid, commentType());
        commentAdapter.setPosition(position);
        holder.comments.setAdapter(commentAdapter);
        holder.comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is recorded on the host before the comment screen opens, so the host
                // knows which post to reload when it shows again.
                reloadLater(searchFrag != null ? searchFrag : frag, item.topicId, author == null ? "" : author.userid,
                        forwarded == null ? "" : forwarded.topicId, position);
                PublishUtils.addComment(context, controller, commentType(), item.topicId, author == null ? "" : author.userid, "", "");
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help flag passed is true only when commentType() is COMMENTTYPE_HELP.
                controller.pushFragment(CommentAndPraiseListFragment.create(commentType(), item.topicId, item.comments,
                        item.praises, commentType() == PublishUtils.COMMENTTYPE_HELP, 0));
            }
        });
        holder.forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole item is handed to the forward screen as its JSON text, together with
                // forwardType().
                controller.pushFragment(NewPublishedFragment.create(PublishConstants.PUBLISH_FORWARD, forwardType(), item.topicId, item.getJson().toString()));
                // after the push, which tells the list it is out of view
                if (searchFrag != null) {
                    searchFrag.isRefresh = true;
                } else if (frag != null) {
                    frag.isRefresh = true;
                }
            }
        });
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A post counts as one's own only when its author exists and the author's userid
                // equals the account's uid; only then is delete offered.
                more(item, author != null && author.userid.equals(controller.account().uid));
            }
        });
        return convertView;
    }

    /**
     * The more options of a post: collect or uncollect as it stands, WeChat friends' circle or
     * session, Weibo, and delete when it is one's own.
     */
    private void more(final SharedListItem item, boolean own) {
        // A missing "iscollect" key reads as false, so such a post offers collect.
        final boolean collected = item.getJson().optBoolean("iscollect");
        // The string resource ids are kept in the list so that the dialog's index maps back to an
        // option. An own post gets five entries, with delete at index 4; other posts get four.
        final List<Integer> options = new ArrayList<>();
        options.add(collected ? R.string.shared_list_item_more_option_of_discollection : R.string.shared_list_item_more_option_of_collection);
        options.add(R.string.shared_list_item_more_option_of_weixin);
        options.add(R.string.shared_list_item_more_option_of_weixin_session);
        options.add(R.string.shared_list_item_more_option_of_weibo);
        if (own) {
            options.add(R.string.shared_list_item_more_option_of_delete);
        }
        String[] names = new String[options.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = context.getString(options.get(i));
        }
        new AlertDialog.Builder(context).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int option = options.get(which);
                if (option == R.string.shared_list_item_more_option_of_weibo) {
                    // The context must be an Activity here, or the cast fails.
                    WBShareActivity.sendSingleMessage((Activity) context);
                } else if (option == R.string.shared_list_item_more_option_of_delete) {
                    delete(item);
                } else if (option == R.string.shared_list_item_more_option_of_weixin || option == R.string.shared_list_item_more_option_of_weixin_session) {
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.message = new WXMediaMessage(new WXTextObject(item.content));
                    // The friends'-circle option posts to the timeline, and the session option
                    // sends to a chat.
                    req.scene = option == R.string.shared_list_item_more_option_of_weixin ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID").sendReq(req);
                } else {
                    // Only the first entry, collect or uncollect, reaches this branch.
                    collect(item, !collected);
                }
            }
        }).show();
    }

    /**
     * Collects the post or takes it out of the collection; a post taken out leaves My collection.
     */
    private void collect(final SharedListItem item, final boolean collect) {
        new NetEntityAsyncTask<Entity>(context) {
            @Override
            protected Entity doInBackground() throws Exception {
                // The server is sent "1" to collect and "0" to uncollect.
                return net().shareCollect(item.topicId, collect ? "1" : "0");
            }

            @Override
            protected void success(Entity entity) throws Exception {
                // The flag is updated locally so that the next more() offers the opposite option
                // without a reload.
                item.getJson().put("iscollect", collect);
                // Only in the collection screen does an uncollected post leave the list.
                if (!collect && frag instanceof ShareCollectionFragment) {
                    data.remove(item);
                }
                notifyDataSetChanged();
                Toast.makeText(context, collect ? R.string.shared_collection_success : R.string.shared_discollection_success, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * Deletes one's own post once confirmed; its row goes.
     */
    private void delete(final SharedListItem item) {
        new AlertDialog.Builder(context).setTitle(R.string.confirm_delete)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new NetEntityAsyncTask<Entity>(context) {
                            @Override
                            protected Entity doInBackground() throws Exception {
                                // The row is removed only after the server call succeeds; on
                                // failure the list is left as it was.
                                return net().shareDelete(item.topicId);
                            }

                            @Override
                            protected void success(Entity entity) {
                                data.remove(item);
                                notifyDataSetChanged();
                            }
                        }.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Praises the post, or takes the praise back; the row shows the change once the server has it.
     */
    private void praise(final SharedListItem item) {
        // The request asks for the opposite of the current state, and the callback's isdig is the
        // state the server now holds.
        PublishUtils.toDig(context, item.topicId, commentType(), "", !item.ispraise, new PublishUtils.DigCallBack() {
            @Override
            public void successful(boolean isdig) {
                item.ispraise = isdig;
                // The count moves by one either way, so it stays in step as long as each call
                // flips the state.
                item.praises += isdig ? 1 : -1;
                String me = controller.account().nickname();
                JSONArray names = item.getJson().optJSONArray("prise_list");
                JSONArray updated = new JSONArray();
                // The user's own nickname is dropped and then added at the end only when praising,
                // so it never appears twice. With ["A","B"] and nickname C, a praise gives
                // ["A","B","C"], and taking it back gives ["A","B"].
                for (int i = 0; names != null && i < names.length(); i++) {
                    if (!me.equals(names.optString(i))) {
                        updated.put(names.optString(i));
                    }
                }
                if (isdig) {
                    updated.put(me);
                }
                try {
                    item.getJson().put("prise_list", updated);
                } catch (JSONException e) {
                    // put with a non-null key and a JSONArray is not expected to fail, so the
                    // checked exception is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
                notifyDataSetChanged();
            }
        });
    }

    private void showText(TextView view, String text) {
        // Null or empty text hides the view, and the text is still cleared so that a recycled row
        // shows nothing old.
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        view.setText(text == null ? "" : EmojiFragment.getEmojiContent(context, text));
    }

    private void showImages(NoScrollGridView grid, SharedListItem item) {
        // A null item, used for a deleted forwarded post, hides the grid without setting a new
        // adapter.
        List<ImageInfo> images = item == null ? null : item.getArrayData(ImageInfo.class);
        grid.setVisibility(images == null || images.isEmpty() ? View.GONE : View.VISIBLE);
        if (images != null) {
            grid.setAdapter(new ImageGridviewAdapter(grid, context, images));
        }
    }

    /**
     * One line per voice clip ("audios": url, secs); a tap plays it, a tap on another stops it.
     */
    private void showVoices(LinearLayout voices, SharedListItem item) {
        // The clips of the post this row showed before are dropped first, since rows are recycled.
        voices.removeAllViews();
        JSONArray clips = item.getJson().optJSONArray("audios");
        for (int i = 0; clips != null && i < clips.length(); i++) {
            final String url = clips.optJSONObject(i).optString("url");
            // A clip of 12 seconds is labelled "▶ 12\"".
            final String label = "\u25B6 " + clips.optJSONObject(i).optString("secs") + "\"";
            final TextView clip = new TextView(context);
            clip.setPadding(0, 8, 0, 8);
            clip.setText(label);
            clip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // substring(2) drops the two-character "▶ " prefix, so "▶ 12\"" turns into "■
                    // 12\"" while the clip plays.
                    clip.setText("\u25A0 " + label.substring(2));
                    MediaManager.playSound(url, new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The play label comes back only when playback finishes.
                            clip.setText(label);
                        }
                    });
                }
            });
            voices.addView(clip);
        }
        // A post with no "audios" array, or an empty one, ends with no children and a hidden
        // container.
        voices.setVisibility(voices.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The names in a JSON list of names, or of users when users is set, joined by commas.
     */
    private static String names(JSONArray array, boolean users) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; array != null && i < array.length(); i++) {
            // ["A","B"] gives "A, B", while a null or empty array gives "".
            names.append(i == 0 ? "" : ", ").append(users ? array.optJSONObject(i).optString("name") : array.optString(i));
        }
        return names.toString();
    }

    /**
     * The nested model of the class given, or null.
     */
    static <T extends AbsApiData> T data(AbsApiData parent, Class<T> cls) {
        // Returns null when the key is missing; the reflection exceptions from building the model
        // are rethrown unchecked.
        try {
            return parent.getData(cls);
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Records the post on host, when it is a post list, so it reloads that row when it shows again.
     */
    static void reloadLater(Fragment host, String id, String staffNo, String forWardId, int position) {
        // A host of neither list type records nothing. The four fields are what the host later
        // reads to reload the one post at that position.
        if (host instanceof WXEntryFragmentSearch) {
            WXEntryFragmentSearch list = (WXEntryFragmentSearch) host;
            list.id = id;
            list.staffNo = staffNo;
            list.forWardId = forWardId;
            list.position = position;
        } else if (host instanceof WXEntryFragment) {
            WXEntryFragment list = (WXEntryFragment) host;
            list.id = id;
            list.staffNo = staffNo;
            list.forWardId = forWardId;
            list.position = position;
        }
    }

    /**
     * Views are looked up once, when a row is inflated, and reused on every later bind of that
     * row.
     */
    static class ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView time;
        final TextView content;
        final NoScrollGridView images;
        final LinearLayout voices;
        final View forwardView;
        final TextView forwardText;
        final NoScrollGridView forwardImages;
        final TextView address;
        final View receivers;
        final TextView receiverNames;
        final TextView praisers;
        final NoScrollListview comments;
        final TextView forward;
        final TextView comment;
        final TextView praise;
        final View more;

        ViewHolder(View view) {
            avatar = (ImageView) view.findViewById(R.id.user_photo);
            name = (TextView) view.findViewById(R.id.user_name);
            time = (TextView) view.findViewById(R.id.timestamp);
            content = (TextView) view.findViewById(R.id.help_content);
            images = (NoScrollGridView) view.findViewById(R.id.imagegridview);
            voices = (LinearLayout) view.findViewById(R.id.voice_listview);
            forwardView = view.findViewById(R.id.forward_view);
            forwardText = (TextView) view.findViewById(R.id.shared_content_text);
            forwardImages = (NoScrollGridView) view.findViewById(R.id.shared_imagegridview);
            address = (TextView) view.findViewById(R.id.locate_text);
            receivers = view.findViewById(R.id.recivers);
            receiverNames = (TextView) view.findViewById(R.id.reciver_names);
            praisers = (TextView) view.findViewById(R.id.tv_goods);
            comments = (NoScrollListview) view.findViewById(R.id.comment_list);
            comments.setItemClick(true);
            forward = (TextView) view.findViewById(R.id.btn_share_action);
            comment = (TextView) view.findViewById(R.id.btn_action_comment);
            praise = (TextView) view.findViewById(R.id.btn_action_praise);
            more = view.findViewById(R.id.more_button);
        }
    }
}
