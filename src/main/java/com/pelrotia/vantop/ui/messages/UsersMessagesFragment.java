/*
 * Runs the conversation screen for one chat group passed in the arguments. onActivityCreated wires
 * the input bar, the emoji panel and the more menu. reloadData then reads the stored group and its
 * messages into the adapter, and for group chats loadMembers fetches members for names and
 * avatars. Every send builds a ChatMessage from the login, a type, the content and the current
 * time and hands it to XmppController. OnEvent notices arrive through handleEvent, are moved to
 * the UI thread by eventHandler, and reload the list when they concern this conversation. The
 * emoji fragment and the menu view share moreView, and showMore keeps at most one of them in it.
 */
package com.pelrotia.vantop.ui.messages;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrotia.vantop.MapFragment;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.common.MediaManager;
import com.pelrotia.vantop.common.internal.Recorder;
import com.pelrotia.vantop.common.record.RecordFinishListener;
import com.pelrotia.vantop.common.record.RecordTouchListener;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.controllers.XmppController;
import com.pelrotia.vantop.models.ChatGroupStaffs;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;
import com.pelrotia.vantop.ui.messages.models.ChatMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.Strings;

/**
 * The chat screen of one conversation: its messages, oldest first, and the input bar that sends
 * text, emoji, voice, pictures (album or camera) and the user's location through XmppController.
 * Received messages show as they arrive and count as read here. A location message's content is
 * "latitude,longitude,address".
 */
public class UsersMessagesFragment extends ActionBarFragment implements MapFragment.MapListener, RecordFinishListener {
    /**
     * Argument keys written by newInstance and read back in onCreate and onActivityCreated.
     */
    private static final String PARAM_GROUP = "group";
    private static final String PARAM_TEXT = "text";
    /**
     * Request codes that onActivityResult uses to choose the picture's source.
     */
    private static final int PICK_PHOTO = 1, TAKE_PHOTO = 2;
    /** A picture is sent at most this wide and high. */
    private static final int PHOTO_SIZE = 1024;
    /** A time line shows above a message that comes this long after the one before. */
    private static final long TIME_GAP = 5 * 60 * 1000;

    @InjectView(R.id.user_messages_listView)
    ListView listView;
    @InjectView(R.id.message_input_editText)
    EditText inputText;
    @InjectView(R.id.message_input_sendButton)
    Button sendButton;
    @InjectView(R.id.message_input_menuButton)
    View menuButton;
    @InjectView(R.id.message_input_emojiButton)
    View emojiButton;
    @InjectView(R.id.message_more)
    LinearLayout moreView;
    @InjectView(R.id.mikeButton)
    View mikeButton;
    @InjectView(R.id.msg_input_rec_button)
    Button recButton;
    @InjectView(R.id.actionbar_right)
    Button staffButton;

    @Inject
    XmppController xmpp;
    @Inject
    EventManager eventManager;
    @Inject
    ImageLoader imageLoader;
    @Inject
    AvatarController avatarController;

    private ChatGroup group;
    private final Adapter adapter = new Adapter();
    private final EmojiFragment emojiFragment = new EmojiFragment();
    /** The photo, camera and location items of the more panel. */
    private View menuView;
    private File photoFile;
    /** A group's members by login, for the names and avatars of their messages. */
    private final Map<String, Staff> members = new HashMap<String, Staff>();

    /**
     * The chat of the group; a text, when given, waits in the input box.
     */
    public static UsersMessagesFragment newInstance(ChatGroup group, Serializable text) {
        Bundle args = new Bundle();
        args.putSerializable(PARAM_GROUP, group);
        // text may be null; onActivityCreated then leaves the input box empty.
        args.putSerializable(PARAM_TEXT, text);
        UsersMessagesFragment fragment = new UsersMessagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This group may later be replaced by its stored row in reloadData, or by an event's group
        // while it has no id.
        group = (ChatGroup) getArguments().getSerializable(PARAM_GROUP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.user_messages);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(group.getDisplayNick());
        staffButton.setText(R.string.chat_messages);
        staffButton.setVisibility(View.VISIBLE);
        staffButton.setOnClickListener(this);
        mikeButton.setOnClickListener(this);
        // The record button reports through recorderFinished when a voice clip is done.
        recButton.setOnTouchListener(new RecordTouchListener(getActivity(), recButton, this));
        sendButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        inputText.setOnClickListener(this);
        Serializable text = getArguments().getSerializable(PARAM_TEXT);
        if (text != null) {
            inputText.setText(text.toString());
        }
        // the send button takes the place of the menu button while there is text
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A text of only spaces counts as empty, matching the trim done when sending.
                boolean empty = s.toString().trim().length() == 0;
                sendButton.setVisibility(empty ? View.GONE : View.VISIBLE);
                menuButton.setVisibility(empty ? View.VISIBLE : View.GONE);
            }
        });
        emojiFragment.setListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts within the shown page, so the cell is taken from emojis at
                // the page the emoji fragment reports.
                String code = (String) emojiFragment.emojis.get(emojiFragment.page).get(position).get("text");
                // getSelectionEnd is -1 when there is no selection; it is clamped to 0 so the code
                // goes in at the start.
                int end = Math.max(inputText.getSelectionEnd(), 0);
                if (code.length() > 0) {
                    inputText.getText().insert(end, code);
                    // Setting the text again rebuilds the spans for every code in it, which moves
                    // the cursor, so the cursor is put back after the inserted code: at end 3,
                    // inserting "[ok]" leaves the cursor at 7.
                    inputText.setText(EmojiFragment.getEmojiContent(getActivity(), inputText.getText().toString()));
                    inputText.setSelection(end + code.length());
                } else if (end > 0) {
                    deleteBefore(end);
                }
            }
        });
        // Built once, then moved in and out of moreView by showMore.
        menuView = createMenu();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(adapter.getItem(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ChatMessage message = adapter.getItem(position);
                if (ChatMessage.TEXT.equals(message.type)) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, message.content));
                    Toast.makeText(getActivity(), R.string.copy_message, Toast.LENGTH_SHORT).show();
                }
                // Always consumes the long press, so it does not also count as a tap.
                return true;
            }
        });
        reloadData();
        if ("group".equals(group.type)) {
            // Members load after the messages are shown, so rows show the raw login until the
            // fetch refreshes them.
            loadMembers(getActivity(), group, members, adapter);
        }
    }

    /** Puts a group's members into members by login, then shows them in adapter's rows. */
    static void loadMembers(Context context, final ChatGroup group, final Map<String, Staff> members, final BaseAdapter adapter) {
        // Runs with no progress display, because showProgress is overridden as empty.
        new NetEntityAsyncTask<ChatGroupStaffs>(context) {
            @Override
            protected void showProgress() {
            }

            @Override
            protected ChatGroupStaffs doInBackground() throws Exception {
                return net().chatGroupStaffs(group.name);
            }

            @Override
            protected void success(ChatGroupStaffs staffs) throws Exception {
                if (staffs.staffs != null) {
                    for (Staff staff : staffs.staffs) {
                        // Keys are lower-cased staff numbers, the same form as the chat login that
                        // message.sender holds.
                        members.put(staff.id.toLowerCase(), staff);
                    }
                    // Refreshes only when the reply had a list; a null list leaves members and
                    // rows as they were.
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    @Override
    public void onPause() {
        // Stops voice playback when the screen leaves the foreground.
        MediaManager.stop();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops event delivery to this fragment once its views are gone.
        eventManager.unregisterObserver(this, OnEvent.class);
        super.onDestroyView();
    }

    /**
     * Deletes the emoji code or the character before the cursor.
     */
    private void deleteBefore(int end) {
        // Looks only at the text before the cursor.
        String text = inputText.getText().toString().substring(0, end);
        int open = text.lastIndexOf('[');
        // If the last "[" before the cursor starts a whole code that ends at the cursor, the whole
        // code is removed; otherwise one character is. With "hi[ok]" and end 6, open is 2 and
        // "[ok]" goes; with "hi[o" only the "o" goes.
        inputText.getText().delete(open >= 0 && text.substring(open).matches("\\[\\w+\\]") ? open : end - 1, end);
    }

    private View createMenu() {
        LinearLayout menu = new LinearLayout(getActivity());
        int[] texts = {R.string.photo, R.string.take, R.string.location};
        int[] images = {R.drawable.msg_input_photo, R.drawable.msg_input_capture, R.drawable.msg_input_gps};
        for (int i = 0; i < texts.length; i++) {
            TextView item = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.input_more_item, menu, false);
            item.setText(texts[i]);
            item.setCompoundDrawablesWithIntrinsicBounds(0, images[i], 0, 0);
            // The string id doubles as the tag that onClick compares against to tell the three
            // items apart.
            item.setTag(texts[i]);
            item.setOnClickListener(this);
            menu.addView(item);
        }
        return menu;
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            // The text is sent trimmed; the send button is only visible while the trimmed text is
            // non-empty.
            send(ChatMessage.TEXT, inputText.getText().toString().trim());
            inputText.setText("");
        } else if (v == emojiButton) {
            // A toggle: a tap while the panel is visible and the menu is not in it hides the emoji
            // panel, and any other tap shows it.
            showMore(moreView.getVisibility() == View.VISIBLE && menuView.getParent() == null ? null : emojiFragment);
        } else if (v == menuButton) {
            // The same toggle for the menu, judged by whether the menu view is attached.
            showMore(moreView.getVisibility() == View.VISIBLE && menuView.getParent() != null ? null : menuView);
        } else if (v == inputText) {
            // Tapping into the text box closes whichever panel is open.
            showMore(null);
        } else if (v == staffButton) {
            controller.pushFragment(MessageStaffFragment.newInstance(group));
        } else if (v == mikeButton) {
            // Switches between the record button and the text box, then closes the panel.
            boolean voice = recButton.getVisibility() != View.VISIBLE;
            recButton.setVisibility(voice ? View.VISIBLE : View.GONE);
            inputText.setVisibility(voice ? View.GONE : View.VISIBLE);
            showMore(null);
        } else if (Integer.valueOf(R.string.location).equals(v.getTag())) {
            MapFragment fragment = MapFragment.newInstance(getString(R.string.location));
            fragment.setListener(this);
            controller.pushFragment(fragment);
        } else if (Integer.valueOf(R.string.photo).equals(v.getTag())) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
        } else if (Integer.valueOf(R.string.take).equals(v.getTag())) {
            // The camera writes to one fixed file in the external cache, overwritten each time;
            // onActivityResult reads it from there.
            photoFile = new File(getActivity().getExternalCacheDir(), "photo.jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, TAKE_PHOTO);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Shows the emoji fragment or the menu below the input bar; null hides both.
     */
    private void showMore(Object panel) {
        // Both panels are taken out first so that at most one shows; removing a view that is not a
        // child does nothing.
        moreView.removeView(menuView);
        if (emojiFragment.isAdded()) {
            getChildFragmentManager().beginTransaction().remove(emojiFragment).commit();
        }
        if (panel == menuView) {
            moreView.addView(menuView);
        } else if (panel == emojiFragment) {
            // The emoji fragment's view goes into moreView itself, found by its id.
            getChildFragmentManager().beginTransaction().add(R.id.message_more, emojiFragment).commit();
        }
        moreView.setVisibility(panel == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture sends nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            // A pick returns the picture's URI in the intent; a capture is read from photoFile,
            // which was set when the camera was started.
            Uri uri = requestCode == PICK_PHOTO ? data.getData() : Uri.fromFile(photoFile);
            // Sends the path of the shrunk copy, not the path of the source picture.
            send(ChatMessage.PICTURE, savePhoto(uri));
            showMore(null);
        } catch (IOException e) {
            Ln.e(e);
            Toast.makeText(getActivity(), R.string.operation_failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the picture, made smaller, with the chat's files; returns its path.
     */
    private String savePhoto(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, without decoding any pixels.
        options.inJustDecodeBounds = true;
        InputStream in = getActivity().getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits: a 4000x3000 picture gives 4000,
        // 2000, then 1000, so inSampleSize is 4 and the result is about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > PHOTO_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = getActivity().getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        // decodeStream returns null for data it cannot decode; that becomes an IOException, so
        // onActivityResult shows the failure toast.
        if (bitmap == null) {
            throw new IOException("not a picture: " + uri);
        }
        File dir = new File(getActivity().getFilesDir(), "chat");
        dir.mkdirs();
        // A unique name under files/chat, so earlier pictures are not overwritten.
        File file = File.createTempFile("photo", ".jpg", dir);
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Written as JPEG at quality 80; the stream is closed even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            out.close();
        }
        return file.getPath();
    }

    @Override
    public void onLocationSelected(String address, double latitude, double longitude) {
        // Stored as latitude, longitude, then address; the adapter splits into at most three
        // parts, so commas inside the address survive.
        send(ChatMessage.LOCATION, latitude + "," + longitude + "," + address);
        showMore(null);
        // Pops the map screen that was pushed for the pick.
        getActivity().onBackPressed();
    }

    @Override
    public void recorderFinished(Recorder recorder) {
        send(ChatMessage.AUDIO, recorder.getFilePathString());
    }

    private void send(String type, String content) {
        // The sender is the current login, and the time is the device clock in milliseconds.
        xmpp.send(group, new ChatMessage(xmpp.getLogname(), type, content, System.currentTimeMillis()));
    }

    /**
     * A tap on a message: a failed one of the user's is sent again, a picture is shown large, a
     * voice is played.
     */
    private void open(ChatMessage message) {
        if (message.failed) {
            // A failed message is resent as the same message object, keeping its original time.
            xmpp.send(group, message);
        } else if (ChatMessage.PICTURE.equals(message.type)) {
            // The content of a picture message is a local file path, turned into a file URI for
            // the viewer.
            controller.pushFragment(PhotoShowFragment.newInstance(Uri.fromFile(new File(message.content)).toString()));
        } else if (ChatMessage.AUDIO.equals(message.type)) {
            MediaManager.playSound(message.content, null);
        }
    }

    /**
     * A voice message's length, as 3''.
     */
    private static String length(String path) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            // Rounds milliseconds to seconds: 2600 ms shows as 3''. A missing duration gives 0'',
            // and any failure gives an empty text.
            return (millis == null ? 0 : Math.round(Long.parseLong(millis) / 1000f)) + "''";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Shows an avatar given as base64 or as a URL.
     */
    private void showAvatar(String avatar, ImageView view) {
        // A value starting with "http" is treated as a URL and goes through the URL loader;
        // anything else, null included, goes to the base64 path.
        if (Strings.notEmpty(avatar) && avatar.startsWith("http")) {
            avatarController.setAvatarViewByUrl(avatar, view);
        } else {
            AvatarController.setAvatarView(avatar, view);
        }
    }

    /**
     * Shows the stored messages; they are read now.
     */
    private void reloadData() {
        if (group.getId() != null) {
            // Reloads the stored row so the unread count and the nick are current.
            ChatGroup stored = new Select().from(ChatGroup.class).where("Id = ?", group.getId()).executeSingle();
            if (stored != null) {
                group = stored;
            }
            titleView.setText(group.getDisplayNick());
            // The NEW event fires only when there were unread messages, so a reload with none
            // unread fires nothing.
            if (group.unreadNum > 0) {
                group.markRead();
                eventManager.fire(new OnEvent(OnEvent.EventType.NEW, group));
            }
            // Without a stored id the adapter keeps its current list and is only refreshed.
            adapter.dataSource = group.messages();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Called for every OnEvent and only forwards it; filtering happens on the UI thread.
     */
    void handleEvent(@Observes OnEvent event) {
        eventHandler.sendMessage(eventHandler.obtainMessage(0, event));
    }

    /**
     * Events come from the chat connection's threads; the list is rebuilt on the UI thread.
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            OnEvent event = (OnEvent) msg.obj;
            // Ignores events once the view is gone, and events for other conversations, matched on
            // group name and login.
            if (getView() != null && event.group != null && Strings.equals(event.group.name, group.name)
                    && Strings.equals(event.group.logname, group.logname)) {
                // A group not yet stored takes the event's group, so that reloadData can look up
                // its stored row.
                if (group.getId() == null) {
                    group = event.group;
                }
                reloadData();
            }
        }
    };

    private class Adapter extends DataAdapter<ChatMessage> {
        @Override
        public int getViewTypeCount() {
            // Two row layouts, one for own messages and one for others', so a recycled view is
            // only reused for its own kind.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mine(getItem(position)) ? 1 : 0;
        }

        private boolean mine(ChatMessage message) {
            // Own messages are those whose sender equals the group's login.
            return Strings.equals(message.sender, group.logname);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatMessage message = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(mine(message) ? R.layout.msg_normal_my : R.layout.msg_normal, parent, false);
            }
            TextView timeView = (TextView) convertView.findViewById(R.id.messages_item_time);
            // The time line shows on the first row, then whenever more than five minutes have
            // passed since the row above: 10:00 then 10:06 shows it, 10:00 then 10:04 does not.
            boolean showTime = position == 0 || message.time - getItem(position - 1).time > TIME_GAP;
            timeView.setVisibility(showTime ? View.VISIBLE : View.GONE);
            timeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(message.time)));
            TextView nameView = (TextView) convertView.findViewById(R.id.messages_item_name);
            // Names show only in group chats and only on others' messages.
            nameView.setVisibility("group".equals(group.type) && !mine(message) ? View.VISIBLE : View.GONE);
            ImageView avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            Staff member = members.get(message.sender);
            UserAccount account = controller.account();
            nameView.setText(member != null ? member.nick : message.sender);
            if (mine(message)) {
                showAvatar(account.avatar, avatarView);
            } else if ("chat".equals(group.type)) {
                showAvatar(group.avatar, avatarView);
            } else {
                // Prefers the member's base64 avatar, falling back to its URL; an unknown member
                // gets null.
                showAvatar(member == null ? null : Strings.isEmpty(member.avatar) ? member.avatarUrl : member.avatar, avatarView);
            }
            TextView contentView = (TextView) convertView.findViewById(R.id.messages_item_content);
            ImageView picView = (ImageView) convertView.findViewById(R.id.messagesPic);
            boolean picture = ChatMessage.PICTURE.equals(message.type);
            contentView.setVisibility(picture ? View.GONE : View.VISIBLE);
            picView.setVisibility(picture ? View.VISIBLE : View.GONE);
            int icon = 0;
            if (picture) {
                imageLoader.displayImage(Uri.fromFile(new File(message.content)).toString(), picView);
            } else if (ChatMessage.AUDIO.equals(message.type)) {
                icon = mine(message) ? R.drawable.msg_audio_my_icon : R.drawable.msg_audio_icon;
                contentView.setText(length(message.content));
            } else if (ChatMessage.LOCATION.equals(message.type)) {
                icon = R.drawable.msg_loc_img;
                // Shows only the address, the part after the first two commas.
                contentView.setText(message.content.split(",", 3)[2]);
            } else {
                contentView.setText(EmojiFragment.getEmojiContent(getActivity(), message.content));
            }
            // Set on every row so a recycled view does not keep an old icon; 0 means no icon.
            contentView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            View failView = convertView.findViewById(R.id.messages_item_fail);
            // Only some row layouts have the fail mark; null means this layout has none.
            if (failView != null) {
                failView.setVisibility(message.failed ? View.VISIBLE : View.GONE);
            }
            return convertView;
        }
    }
}
