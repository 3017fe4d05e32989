/*
 * Builds the screen that composes and sends a post: a help request, a share, a reply to a comment
 * or a forward, chosen by the publish type in the fragment arguments. The two static create
 * factories store that type and its parameters; onCreate reads them, and onActivityCreated wires
 * the views (Init, then initEvent, then initInputView except when forwarding) before initData sets
 * the title, restores any draft and builds the forward preview. Picked photo paths live in the
 * static Bimp.drr list shown through ImgGridAdapter, voice clips in RecorderAdapter's data list,
 * receivers in UserGridAdapter, and the chosen location in the address TextView's text and tag.
 * doSubmit reads all of these and starts one NetEntityAsyncTask for the current type; each success
 * handler and onDestroy clear the shared Bimp state so the next screen starts empty.
 */
package com.pelrotia.vantop.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.UserGridAdapter;
import com.pelrotia.vantop.api.ImageInfo;
import com.pelrotia.vantop.api.JsonDataFactory;
import com.pelrotia.vantop.api.NewUser;
import com.pelrotia.vantop.api.Pshared;
import com.pelrotia.vantop.api.SharedListItem;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.common.internal.Recorder;
import com.pelrotia.vantop.common.pictpicker.ImgGridAdapter;
import com.pelrotia.vantop.common.pictpicker.PhotoActivity;
import com.pelrotia.vantop.common.pictpicker.PicSelectActivity;
import com.pelrotia.vantop.common.provider.db.PublishTask;
import com.pelrotia.vantop.common.record.RecordFinishListener;
import com.pelrotia.vantop.common.record.RecordTouchListener;
import com.pelrotia.vantop.common.record.RecorderAdapter;
import com.pelrotia.vantop.common.record.RecorderItemListener;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.controllers.Bimp;
import com.pelrotia.vantop.listener.BackPressedListener;
import com.pelrotia.vantop.listener.DispatchTouchListener;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.ui.messages.ContactsFragment;
import com.pelrotia.vantop.ui.messages.ContactsListener;
import com.pelrotia.vantop.ui.messages.EmojiFragment;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;
import com.pelrotia.vantop.utils.EditUtils;
import com.pelrotia.vantop.utils.FileCacheUtils;
import com.pelrotia.vantop.utils.PublishConstants;
import com.pelrotia.vantop.view.AlertDialog;
import com.pelrotia.vantop.view.NoScrollListview;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 发布Fragment
 */
public class NewPublishedFragment extends ActionBarFragment implements PublishConstants, ContactsListener, BackPressedListener,DispatchTouchListener {

    /**
     * Argument key for the publish type; its value decides which create overload is meaningful and
     * which branches of onCreate, initData and doSubmit run.
     */
    public static final String PUBLISH_TYPE = "PUBLISH_TYPE";
    /**
     * Draft whose fields refill the form; when non-null, initData restores its images and audio,
     * and initHelpData or initShareData restore its text.
     */
    private PublishTask mPublishTask;
    /**
     * One of the PUBLISH_HELP, PUBLISH_COMMENT, PUBLISH_SHARED or PUBLISH_FORWARD constants
     * inherited from PublishConstants.
     */
    private int mPublishType;
    private EditText mContentEt;
    private NoScrollListview mlistview;
    /**
     * Holds the recorded voice clips; the record listener and the draft restore append to its data
     * list, while doSubmit and isEmpty read it.
     */
    private RecorderAdapter mAdapter;
    private ScrollView mScrollView;
    /**
     * Created on the first selectedContacts call and null until then, so getStaffIdString returns
     * an empty string and help, share and forward submits stop at the receiver toast.
     */
    private UserGridAdapter mReceiverAdapter;
    private TextView mUserCountTv;
    private TextView mExecuterCountTv;
    private GridView mUserGridView;
    /**
     * Set only in initInputView, which forward mode skips; the editor touch listener and onPause
     * check it for null before use.
     */
    private InputMethodManager mInputMethodManager;

    /**
     * Injected by RoboGuice; Init makes it visible and labels it as the send button, and onClick
     * routes its clicks to doSubmit.
     */
    @InjectView(R.id.right_btn)
    TextView rightBtn;

    // 评论参数
    private String commentType;
    /**
     * Filled from the arguments only for PUBLISH_COMMENT; all five values go to replyDynamic, and
     * commentName also completes the title.
     */
    private String commentId;
    private String staffNo;
    private String commentStaffNo;
    private String commentName;
    /**
     * Filled only for PUBLISH_FORWARD; subtypeId 1 sends through shareForward and 2 through
     * helpForward, and any other value makes the forward submit start no request.
     */
    private int subtypeId;
    private String forwardId;
    /**
     * JSON of the item being forwarded, parsed in initData to build the preview and the prefilled
     * text.
     */
    private String jsonForward;
    private View contentView;
    /**
     * The emoji panel fragment and its container; mEmojiView stays null in forward mode, which
     * makes afterTextChanged and dispatchTouchEvent skip their emoji and keyboard handling.
     */
    private EmojiFragment emojiFragment;
    private View mEmojiView;
    private HomeActivity homeActivity;
    private GridView noScrollgridview;
    private ImgGridAdapter adapter;
    private static final int TAKE_PICTURE = 0x000000;
    /**
     * File path of the pending camera capture, set in photo before the camera starts and added to
     * Bimp.drr when the TAKE_PICTURE result comes back.
     */
    private String path = "";
    /**
     * Injected and handed to UserGridAdapter when the receiver grid is first created.
     */
    @Inject
    AvatarController avatarController;
    private static final int FROM_PHOTO = 0x000001;
    private static final int DELETE_PICTURE = 0x000002;

    /**
     * Request codes for startActivityForResult; each one selects a branch in onActivityResult.
     */
    private static final int REQUEST_CODE_LOCATION = 5002; // 选择位置

    /**
     * Makes a comment-reply instance; the keys written here must match the ones onCreate reads in
     * its PUBLISH_COMMENT branch, including "comment_type" for commentType.
     */
    public static NewPublishedFragment create(int type, String commentType, String commentId, String staffNo,
                                              String commentStaffNo, String commentName) {
        Bundle bundle = new Bundle();
        bundle.putInt(PUBLISH_TYPE, type);
        bundle.putString("comment_type", commentType);
        bundle.putString("commentId", commentId);
        bundle.putString("staffNo", staffNo);
        bundle.putString("commentStaffNo", commentStaffNo);
        bundle.putString("commentName", commentName);
        NewPublishedFragment fragment = new NewPublishedFragment();

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Makes a forward instance; its keys match the PUBLISH_FORWARD branch of onCreate.
     */
    public static NewPublishedFragment create(int type, int subtypeId, String forwardId, String jsonForward) {
        Bundle bundle = new Bundle();
        bundle.putInt(PUBLISH_TYPE, type);
        bundle.putInt("subtypeId", subtypeId);
        bundle.putString("forwardId", forwardId);
        bundle.putString("jsonForward", jsonForward);
        NewPublishedFragment fragment = new NewPublishedFragment();

        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Requires arguments, so instances must come from a create factory; a bare constructor
        // leaves getArguments null and this line throws.
        mPublishType = bundle.getInt(PUBLISH_TYPE);
        // ADJUST_RESIZE lets the window shrink above the keyboard while composing, and
        // STATE_HIDDEN keeps the keyboard closed on entry; onDestroy switches the activity back to
        // ADJUST_PAN.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Help and share types need nothing beyond the type, so they have no branch here.
        switch (mPublishType) {
            case PUBLISH_COMMENT: {
                commentType = bundle.getString("comment_type");
                commentId = bundle.getString("commentId");
                staffNo = bundle.getString("staffNo");
                commentStaffNo = bundle.getString("commentStaffNo");
                commentName = bundle.getString("commentName");
                break;
            }

            case PUBLISH_FORWARD: {
                subtypeId = bundle.getInt("subtypeId");
                forwardId = bundle.getString("forwardId");
                jsonForward = bundle.getString("jsonForward");
                break;
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in a field because every later view lookup goes through contentView.
        contentView = createContentView(R.layout.fragment_newpublished);
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: Init creates mlistview and the image adapter, initEvent then needs
        // mlistview and creates mAdapter, and initData's draft restore uses both adapters.
        Init();
        initEvent();
        // Forwarding gets no emoji panel or keyboard manager, and hides the image grid and the
        // bottom input bar.
        if(mPublishType != PUBLISH_FORWARD){

            initInputView();
        }else{

            noScrollgridview.setVisibility(View.GONE);
            contentView.findViewById(R.id.bottom_input).setVisibility(View.GONE);
        }
        initData();
    }

    public void Init() {
        // The host must be HomeActivity, otherwise this cast throws; the fragment uses it to pop
        // itself and to forward touch events.
        homeActivity = (HomeActivity) getActivity();
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(getActivity().getString(R.string.send));
        mUserGridView = (GridView) contentView.findViewById(R.id.user_gridview);
        mScrollView =(ScrollView) contentView.findViewById(R.id.scrollView);
        // 用于关闭emoji框
        mContentEt = (EditText) contentView.findViewById(R.id.et_sendmessage);
        // On finger up it forces the keyboard open and, if that worked, closes the emoji panel so
        // both are not shown together; returning false lets the EditText still handle the touch,
        // for example to place the cursor.
        mContentEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(mInputMethodManager != null){
                        boolean shown = mInputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                        if(shown){
                            hideEmojiFragment();

                        }
                    }
                }
                return false;
            }
        });
        // Caps the editor at 4000 characters through EditUtils and attaches this watcher to
        // convert emoji text.
        EditUtils.limitEditTextLength(mContentEt, 4000, new TextWatcher() {

            // Re-entry guard: setText inside afterTextChanged fires the watcher again, and the
            // false value during the rewrite makes that nested call return at once.
            private boolean hasChanged = true;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Conversion runs only while the emoji container exists and is visible; with the
                // panel hidden or in forward mode typed text is left as is.
                if (mEmojiView == null || mEmojiView.getVisibility() == View.GONE) {
                    return;
                }
                String str = editable.toString();
                if (!hasChanged || Strings.isEmpty(str)) {
                    return;
                }

                hasChanged = false;
                // The selection is saved before setText and restored afterwards, since setText
                // moves the cursor; a cursor at offset 5 is put back at offset 5.
                int start = mContentEt.getSelectionStart();
                int end = mContentEt.getSelectionEnd();
                mContentEt.setText(EmojiFragment.getEmojiContent(getActivity().getApplicationContext(), str));
                mContentEt.setSelection(start, end);
                hasChanged = true;
            }
        });

        mUserCountTv = (TextView) contentView.findViewById(R.id.tv_user_count);
        // The fragment itself is the click listener; onClick dispatches on the view id.
        contentView.findViewById(R.id.btn_select_user).setOnClickListener(this);

        mlistview = (NoScrollListview) contentView.findViewById(R.id.listview);
        noScrollgridview = (GridView) contentView.findViewById(R.id.noScrollgridview);
        noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new ImgGridAdapter(getActivity(),rightBtn);
        // Loads the current image list into the adapter before the grid is attached.
        adapter.update();
        noScrollgridview.setAdapter(adapter);
        noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position,long id) {
                // The cell at index Bimp.drr.size() is the one just past the last picked image:
                // with three images, positions 0 to 2 open PhotoActivity and position 3 opens the
                // picker, but only while its image view is visible.
                if (position ==Bimp.drr.size()) {
                    View imageView = view.findViewById(R.id.item_grida_image);
                    if(imageView.getVisibility()==View.VISIBLE){

                        Intent intent =new Intent(getActivity(),PicSelectActivity.class);
                        startActivityForResult(intent,FROM_PHOTO);
                    }
                } else {
                    Intent intent = new Intent(getActivity(),PhotoActivity.class);
                    // PhotoActivity gets the tapped index under "ID"; its result comes back in the
                    // DELETE_PICTURE branch as a "remove" list of positions.
                    intent.putExtra("ID", position);
                    startActivityForResult(intent, DELETE_PICTURE);
                }
            }
        });

    }

    private void initInputView() {

        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

        emojiFragment = new EmojiFragment();
        emojiFragment.setListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Looks up the tapped emoji on the panel's current page and reads its "text"
                // entry.
                Map<String, Object> map = emojiFragment.emojis.get(emojiFragment.page).get(arg2);
                int start = mContentEt.getSelectionStart();
                // Both ends are clamped to 0 and ordered with min and max before replace, so the
                // emoji replaces the selection even when it was dragged backwards; a selection
                // from 7 to 3 replaces characters 3 to 7.
                start = Math.max(start, 0);
                int end = mContentEt.getSelectionEnd();
                end = Math.max(end, 0);
                String text = (String) map.get("text");
                mContentEt.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
            }
        });
        // Setting this field is what enables the emoji handling elsewhere.
        mEmojiView = contentView.findViewById(R.id.more_input_container);
    }
    public void photo() {
        // Only starts the camera while fewer than ImgGridAdapter.LIMIT images are picked;
        // otherwise a toast is shown.
        if (Bimp.drr.size() < ImgGridAdapter.LIMIT) {
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The file is named after the current time in milliseconds inside the publish image
            // folder, and its path is saved before launch so onActivityResult can add it.
            File file = new File(FileCacheUtils.getPublishImageDir(getActivity()), String.valueOf(System.currentTimeMillis()) + ".ing");
            path = file.getPath();
            Uri imageUri = Uri.fromFile(file);
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(openCameraIntent, TAKE_PICTURE);
        } else {
            Toast.makeText(getActivity(), R.string.tip_more_nine, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Hides the container and removes the fragment through the activity's support fragment
     * manager; showEmojiFragment adds it again.
     */
    private void hideEmojiFragment() {

        mEmojiView.setVisibility(View.GONE);
        getActivity().getSupportFragmentManager().beginTransaction().remove(emojiFragment).commit();
    }

    /**
     * Registers the remaining buttons with onClick and sets up the voice list; RecorderAdapter
     * starts empty and also gets this fragment, and the btn_voice_delete branch of onClick expects
     * that button's tag to be the Recorder.
     */
    private void initEvent() {

        rightBtn.setOnClickListener(this);
        contentView.findViewById(R.id.btn_camera).setOnClickListener(this);
        contentView.findViewById(R.id.btn_emoji).setOnClickListener(this);
        contentView.findViewById(R.id.btn_arrow_down).setOnClickListener(this);
        Button recButton = (Button) contentView.findViewById(R.id.recordButton);
        mAdapter = new RecorderAdapter(getActivity(), new ArrayList<Recorder>(), this);

        // The record button's touch listener reports each finished clip to
        // mRecorderFinishListener; that field is initialised with the fragment instance, so it is
        // already set here.
        recButton.setOnTouchListener(new RecordTouchListener(getActivity(), recButton, mRecorderFinishListener));

        mlistview.setAdapter(mAdapter);
        mlistview.setItemClick(true);
        mlistview.setOnItemClickListener(new RecorderItemListener(getActivity()));
    }

    /**
     * 录音完成后的回调 更新listview
     */
    private RecordFinishListener mRecorderFinishListener = new RecordFinishListener() {
        @Override
        public void recorderFinished(Recorder recorder) {
            // Appends the new clip, refreshes the list and scrolls to the bottom so the new row is
            // visible.
            mAdapter.getData().add(recorder);
            mAdapter.notifyDataSetChanged();
            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
    };

    private void initData() {

        // Draft images and audio are restored before the type branches, which may later hide the
        // input bar for drafts that have a publishId.
        if (mPublishTask != null) {
            initImageAndroidAudioData();
        }

        switch (mPublishType) {

            // Help shows the receiver picker and restores the draft text; a parse error is printed
            // and ignored so the screen still opens.
            case PUBLISH_HELP: {
                titleView.setText(getResources().getString(R.string.title_create_help));
                contentView.findViewById(R.id.select_user_view).setVisibility(View.VISIBLE);
                TextView receiverTypeTv = (TextView) contentView.findViewById(R.id.tv_receiver_type);
                receiverTypeTv.setText(R.string.lable_send_circle);
                try {
                    initHelpData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case PUBLISH_COMMENT:

                // Title is the comment label followed by the name of the person being answered.
                titleView.setText(getString(R.string.comment)+commentName);
                break;

            // Share works like help but also shows the location row inside initShareData.
            case PUBLISH_SHARED: {
                titleView.setText(getResources().getString(R.string.title_create_shared));
                contentView.findViewById(R.id.select_user_view).setVisibility(View.VISIBLE);
                TextView receiverTypeTv = (TextView) contentView.findViewById(R.id.tv_receiver_type);
                receiverTypeTv.setText(R.string.lable_send_circle);
                try {
                    initShareData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case PUBLISH_FORWARD:
                 // The forward preview layout is only created here, so forward_icon, forward_name
                 // and forward_text exist only after this inflate.
                 ViewStub vsforward = (ViewStub)contentView.findViewById(R.id.vs_forward);
                vsforward.inflate();
                titleView.setText(getString(R.string.forward));
                contentView.findViewById(R.id.select_user_view).setVisibility(View.VISIBLE);
                TextView forwardTv = (TextView) contentView.findViewById(R.id.tv_receiver_type);
                forwardTv.setText(R.string.lable_chaosong);

                // mInit is false here, so the nested-item branch below always prefills the editor.
                boolean mInit = false;
                if (!TextUtils.isEmpty(jsonForward)) {
                    ImageView forwarIv = (ImageView) contentView.findViewById(R.id.forward_icon);
                    TextView forwarName = (TextView) contentView.findViewById(R.id.forward_name);
                    TextView forwarText = (TextView) contentView.findViewById(R.id.forward_text);
                    try {
                        // When the parsed item wraps a nested SharedListItem, the preview shows
                        // the nested item and the editor is prefilled with a "//@name:content"
                        // chain from the outer item; otherwise the outer item is previewed and the
                        // editor stays empty.
                        SharedListItem item = JsonDataFactory.getData(SharedListItem.class, new JSONObject(jsonForward));
                        SharedListItem sharedItem = item.getData(SharedListItem.class);
                        NewUser user = item.getData(NewUser.class);
                        if (sharedItem != null) {
                            // A nested state of "2" swaps the preview for the launcher icon and
                            // the raw_deleted text, with the name hidden.
                            if("2".equals(sharedItem.state)){
                                forwarIv.setImageResource(R.drawable.ic_launcher);
                                forwarName.setVisibility(View.GONE);
                                forwarText.setText(R.string.raw_deleted);

                            }else{

                                NewUser forwarduser = sharedItem.getData(NewUser.class);
                                List<ImageInfo> imags = sharedItem.getArrayData(ImageInfo.class);
                                // Preview image is the first attached image's thumbnail if there
                                // is one, else the author's photo; with three images the first
                                // thumbnail is used.
                                String url = forwarduser.photo;
                                if (imags != null && !imags.isEmpty()) {
                                    url = imags.get(0).thumb;
                                }
                                ImageLoader.getInstance().displayImage(url, forwarIv);
                                forwarName.setText("@" + forwarduser.name);
                                forwarText.setText(sharedItem.content);
                                if (!mInit) {
                                    mContentEt.setText(EmojiFragment.getEmojiContent(getActivity(), "//@" + user.name + ":" + item.content));
                                    // Places the cursor at the start so the user's own words go
                                    // before the prefilled chain.
                                    mContentEt.setSelection(0);
                                }
                            }

                        } else {
                            List<ImageInfo> imags = item.getArrayData(ImageInfo.class);
                            String url = user.photo;
                            if (imags != null && !imags.isEmpty()) {
                                url = imags.get(0).thumb;
                            }
                            ImageLoader.getInstance().displayImage(url, forwarIv);
                            forwarName.setText("@" + user.name);
                            forwarText.setText(item.content);
                        }
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }


                break;
        }
    }

    /**
     * 初始化分享的位置与草稿内容
     */
    private void initShareData() throws Exception {
        // The address row starts with the default label in gray; getAddress treats that exact
        // label as no address, so the label doubles as the empty value.
        View addressView = contentView.findViewById(R.id.address_view);
        addressView.setVisibility(View.VISIBLE);
        TextView nameTv = (TextView) contentView.findViewById(R.id.address_name);
        nameTv.setText(R.string.lable_location);
        contentView.findViewById(R.id.btn_location).setOnClickListener(this);
        nameTv.setTextColor(Color.GRAY);
        contentView.findViewById(R.id.btn_delete_address).setOnClickListener(this);
        if (mPublishTask != null) {
            // A draft that already has a publishId hides the address row, the image grid and the
            // input bar, leaving only the text.
            if (!TextUtils.isEmpty(mPublishTask.publishId)) {
                addressView.setVisibility(View.GONE);
                noScrollgridview.setVisibility(View.GONE);
                contentView.findViewById(R.id.bottom_input).setVisibility(View.GONE);
            }
            Pshared ptask = JsonDataFactory.getData(Pshared.class, new JSONObject(mPublishTask.content));
            mContentEt.setText(EmojiFragment.getEmojiContent(getActivity(), ptask.content));
            if (!TextUtils.isEmpty(ptask.address)) {
                nameTv.setText(ptask.address);
                // The tag carries the latitude and longitude string that getLatlang reads, and the
                // highlight colour matches the one set after choosing a location.
                nameTv.setTag(ptask.latlng);
                nameTv.setTextColor(Color.parseColor("#4ab9fc"));
                contentView.findViewById(R.id.btn_delete_address).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 初始化求助的草稿内容
     */
    private void initHelpData() throws Exception {
        // Same draft handling as initShareData without the location row; the content is parsed as
        // a Pshared JSON object.
        if (mPublishTask != null) {
            if (!TextUtils.isEmpty(mPublishTask.publishId)) {
                noScrollgridview.setVisibility(View.GONE);
                contentView.findViewById(R.id.bottom_input).setVisibility(View.GONE);
            }
            Pshared ptask = JsonDataFactory.getData(Pshared.class, new JSONObject(mPublishTask.content));
            mContentEt.setText(EmojiFragment.getEmojiContent(getActivity(), ptask.content));
        }
    }

    /**
     * 初始化图片和录音
     */
    private void initImageAndroidAudioData() {

        // The draft stores image paths comma-joined; "a.jpg,b.jpg" adds two entries to Bimp.drr
        // before the grid refreshes.
        if (!TextUtils.isEmpty(mPublishTask.image)) {
            String[] paths = mPublishTask.image.split(",");
            for (String path : paths) {
                Bimp.drr.add(path);
            }
            adapter.update();
        }

        if (!TextUtils.isEmpty(mPublishTask.audio)) {
            String[] paths = mPublishTask.audio.split(",");
            // Audio paths and durations are parallel comma lists: audio "x,y" with time "3,12"
            // gives clips of 3.0 and 12.0 seconds; time needs at least as many entries as audio,
            // or indexing throws.
            String[] times = mPublishTask.time.split(",");
            for (int i = 0; i < paths.length; i++) {
                String path = paths[i];
                Recorder recorder = new Recorder(Float.parseFloat(times[i]), path);
                mAdapter.getData().add(recorder);
            }
            mAdapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the keyboard when the fragment pauses so it does not stay open over the next
        // screen.
        if (mContentEt != null && mInputMethodManager != null) {
            mInputMethodManager.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            // The action bar back button behaves like the system back key.
            case R.id.actionbar_left:
                showExitEdit();
                break;

            case R.id.right_btn: // 发送
                doSubmit();
                break;
            case R.id.btn_location:
                intent = new Intent(getActivity(), LocationActivity.class);
                startActivityForResult(intent, REQUEST_CODE_LOCATION);
                break;

            // Resets the address row to the default gray label and clears the tag, so getLatlang
            // and getAddress both return an empty string again.
            case R.id.btn_delete_address:
                TextView nameTv = (TextView) contentView.findViewById(R.id.address_name);
                nameTv.setText(R.string.lable_location);
                nameTv.setTextColor(Color.GRAY);
                contentView.findViewById(R.id.btn_delete_address).setVisibility(View.GONE);
                nameTv.setTag(null);
                break;
            case R.id.btn_select_user: // 选择人员
                // Passes the ids already chosen to the contacts screen; the new choice comes back
                // through selectedContacts.
                ContactsFragment fragment = ContactsFragment.newMultiSelectInstance(false, getStaffIds());
                fragment.setListener(this);
                controller.pushFragment(fragment);
                break;

            case R.id.btn_emoji: // emoji按钮
                showEmojiFragment();
                break;

            case R.id.btn_camera: // 相机
                photo();
                break;

            // Closes both the emoji panel and the keyboard.
            case R.id.btn_arrow_down: // 隐藏emoji输入框
                hideEmojiFragment();
                if (mContentEt != null) {
                    mInputMethodManager.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
                }
                break;

            case R.id.btn_voice_delete:
                // The tag holds the clip to delete; a local clip's file is registered with
                // deleteOnExit, and the clip leaves the list in either case.
                Recorder recorder = (Recorder) v.getTag();
                if (recorder.isLocal()) {
                    File file = new File(recorder.getFilePathString());
                    file.deleteOnExit();
                }
                mAdapter.getData().remove(recorder);
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * 提交表单
     */
    private void doSubmit() {
        // Collects the text, location, voice files with their durations and decoded photos, then
        // checks the content and starts the request for the current type.
        String content = mContentEt.getText().toString();

        TextView nameTv = (TextView) contentView.findViewById(R.id.address_name);
        final String latlng = getLatlang(nameTv);
        final String address = getAddress(nameTv);
        List<Recorder> data = mAdapter.getData();
        final List<File> recordFiles = new ArrayList<File>();
        StringBuffer sb = new StringBuffer();
        if ((!mAdapter.getData().isEmpty())) {
            for (Recorder recorder : data) {
                File file = new File(recorder.getFilePathString());
                recordFiles.add(file);
                // Durations are rounded to whole numbers and comma-joined; clips of 2.4 and 7.6
                // seconds give "2,8" after the trailing comma is removed.
                sb.append(Math.round(recorder.getTime())).append(",");
            }
            if(sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        final ArrayList<Bitmap> pics = new ArrayList<Bitmap>();
        if(!adapter.getImage().isEmpty()){
            for (int i = 0; i <adapter.getImage().size() ; i++) {

                // BitmapFactory.decodeFile returns null for a file it cannot decode, so such an
                // entry is added as null.
                Bitmap bmp= BitmapFactory.decodeFile(adapter.getImage().get(i).toString());
                pics.add(bmp);
            }
        }

        // Only exactly empty text is rejected; text of spaces passes.
        if ("".equals(content)) {
            Toast.makeText(getActivity(), R.string.toast_content, Toast.LENGTH_SHORT).show();
        } else {
            switch (mPublishType) {
                case PUBLISH_HELP: // 发布求助信息


                    // Help, share and forward all need at least one receiver, so an empty id
                    // string stops them with a toast.
                    if ("".equals(getStaffIdString())) {
                        Toast.makeText(getActivity(), R.string.toast_send_receiver_announcement, Toast.LENGTH_SHORT).show();
                    } else {
                        new NetEntityAsyncTask<Entity>(getActivity()) {
                            @Override
                            protected void showProgress() {
                                showProgress(getString(R.string.sending));
                            }

                            @Override
                            protected void success(Entity data) throws Exception {
                                // On success the shared image state, the text and the receivers
                                // are cleared before the fragment pops, so the next publish screen
                                // starts empty.
                                Bimp.max = 0;
                                Bimp.drr.clear();
                                Bimp.bmp.clear();
                                adapter.update();
                                mContentEt.setText("");
                                mReceiverAdapter.setList(null);
                                mContentEt.setText("");
                                mContentEt.setTag(null);
                                homeActivity.onBackPressedFragmetn();

                            }

                            @Override
                            public Entity doInBackground() throws Exception {

                                // The request gets the receiver ids, text, location, bitmaps,
                                // voice files and the joined durations.
                                return net().saveHelp(getStaffIdString(), content, latlng, address, pics, recordFiles,sb.toString());

                            }
                        }.execute();
                    }
                    break;
                // Replies need no receivers and send no location; on success the fragment pops
                // first and the state is cleared after.
                case PUBLISH_COMMENT: // 回复

                    new NetEntityAsyncTask<Entity>(getActivity()) {
                        @Override
                        protected void showProgress() {
                            showProgress(getString(R.string.sending));
                        }

                        @Override
                        protected void success(Entity data) throws Exception {
                            homeActivity.onBackPressedFragmetn();
                            Bimp.max = 0;
                            Bimp.drr.clear();
                            Bimp.bmp.clear();
                            adapter.update();
                            mContentEt.setText("");
                            mContentEt.setText("");
                            mContentEt.setTag(null);


                        }

                        @Override
                        public Entity doInBackground() throws Exception {
                            return net().replyDynamic(staffNo, content, commentType, commentId, commentStaffNo, pics,recordFiles,sb.toString());

                        }
                    }.execute();

                    break;




                case PUBLISH_SHARED: // 发布分享信息

                    if ("".equals(getStaffIdString())) {
                        Toast.makeText(getActivity(), R.string.toast_send_receiver_announcement, Toast.LENGTH_SHORT).show();
                    } else {
                        new NetEntityAsyncTask<Entity>(getActivity()) {
                            @Override
                            protected void showProgress() {
                                showProgress(getString(R.string.sending));
                            }

                            @Override
                            protected void success(Entity data) throws Exception {
                                Bimp.max = 0;
                                Bimp.drr.clear();
                                Bimp.bmp.clear();
                                adapter.update();
                                mContentEt.setText("");
                                mReceiverAdapter.setList(null);
                                mContentEt.setText("");
                                mContentEt.setTag(null);
                                homeActivity.onBackPressedFragmetn();

                            }

                            @Override
                            public Entity doInBackground() throws Exception {

                                return net().saveShare(getStaffIdString(), content,latlng,address, pics, recordFiles,sb.toString());
                            }
                        }.execute();
                    }
                    break;

                case PUBLISH_FORWARD: // 转发

                    if ("".equals(getStaffIdString())) {
                        Toast.makeText(getActivity(), R.string.toast_send_receiver_announcement, Toast.LENGTH_SHORT).show();
                    } else {
                        // The forward subtype picks the endpoint; forwards pass forwardId and send
                        // no duration string.
                        switch (subtypeId) {
                            case 1:
                                new NetEntityAsyncTask<Entity>(getActivity()) {
                                    @Override
                                    protected void showProgress() {
                                        showProgress(getString(R.string.sending));
                                    }

                                    @Override
                                    protected void success(Entity data) throws Exception {
                                        Bimp.max = 0;
                                        Bimp.drr.clear();
                                        Bimp.bmp.clear();
                                        adapter.update();
                                        mContentEt.setText("");
                                        mReceiverAdapter.setList(null);
                                        mContentEt.setText("");
                                        mContentEt.setTag(null);
                                        homeActivity.onBackPressedFragmetn();

                                    }

                                    @Override
                                    public Entity doInBackground() throws Exception {
                                        return net().shareForward(getStaffIdString(),
                                                content,latlng,address, forwardId, pics, recordFiles);
                                    }
                                }.execute();

                                break;
                            case 2:
                                new NetEntityAsyncTask<Entity>(getActivity()) {
                                    @Override
                                    protected void showProgress() {
                                        showProgress(getString(R.string.sending));
                                    }

                                    @Override
                                    protected void success(Entity data) throws Exception {
                                        Bimp.max = 0;
                                        Bimp.drr.clear();
                                        Bimp.bmp.clear();
                                        adapter.update();
                                        mContentEt.setText("");
                                        mReceiverAdapter.setList(null);
                                        mContentEt.setText("");
                                        mContentEt.setTag(null);
                                        homeActivity.onBackPressedFragmetn();

                                    }

                                    @Override
                                    public Entity doInBackground() throws Exception {
                                        return net().helpForward(getStaffIdString(),
                                                content,latlng,address, forwardId, pics, recordFiles);

                                    }
                                }.execute();

                                break;

                        }


                    }
                    break;
            }

        }
    }

    /**
     * Returns the location tag, or an empty string when no location is set.
     */
    private String getLatlang(TextView nameTv) {
        String latlng = (String) nameTv.getTag();
        if (latlng == null) {
            latlng = "";
        }
        return latlng;
    }

    /**
     * Returns the shown address, or an empty string while the default label is showing.
     */
    private String getAddress(TextView nameTv) {
        String address = nameTv.getText().toString();
        if (getActivity().getString(R.string.lable_location).equals(address)) {
            address = "";
        }
        return address;
    }


    /**
     * Joins the receiver ids with commas: ids 12 and 30 give "12,30"; no adapter or an empty list
     * gives an empty string.
     */
    public String getStaffIdString() {
        StringBuffer sb = new StringBuffer();



        if (mReceiverAdapter != null) {
            List<Staff> list = mReceiverAdapter.getList();
            for (Staff s : list) {
                sb.append(s.id + ",");
            }
        }
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Same ids as a list, passed to the contacts screen to mark current receivers.
     */
    public ArrayList<String> getStaffIds() {
        ArrayList<String> staffIds = new ArrayList<String>(0);
        if (mReceiverAdapter != null) {
            List<Staff> list = mReceiverAdapter.getList();
            for (Staff s : list) {
                staffIds.add(s.id);
            }
        }


        return staffIds;
    }

    /**
     * Toggles the emoji panel after hiding the keyboard; when opening, the 200 ms delay gives the
     * keyboard hide time to take effect before the fragment is added and the container shown.
     */
    private void showEmojiFragment() {


        mInputMethodManager.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);

        if (mEmojiView.getVisibility() == View.VISIBLE) {

            mEmojiView.setVisibility(View.GONE);
            getActivity().getSupportFragmentManager().beginTransaction().remove(emojiFragment).commit();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_input_container, emojiFragment).commit();
                    mEmojiView.setVisibility(View.VISIBLE);
                }
            }, 200);

        }
    }


    @Override
    public void onBackPressed() {

        // Back goes through the same exit check as the action bar button.
        showExitEdit();
    }

    private void showExitEdit() {
        // An empty form pops right away; otherwise a dialog asks first, where OK pops the fragment
        // and Cancel does nothing.
        if (isEmpty()) {
            homeActivity.onBackPressedFragmetn();
        } else {
            new AlertDialog(getActivity())
                    .builder()
                    .setTitle(getString(R.string.exit_edit))
                    .setMsg(getString(R.string.logout_current_account_confirm))
                    .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            homeActivity.onBackPressedFragmetn();
                        }
                    }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).show();
        }

    }

    /**
     * 如果内容包含编辑都为空，退出不提示
     */
    private boolean isEmpty() {

        // The form counts as empty when the text, the image list and the voice list are all empty;
        // location and receivers are not checked.
        String content = mContentEt.getText().toString();
        StringBuilder imagePath = new StringBuilder();
        if (!adapter.getImage().isEmpty()) {
            for (int i = 0; i < adapter.getImage().size(); i++) {
                imagePath.append(adapter.getImage().get(i)).append(",");
            }
            imagePath.deleteCharAt(imagePath.length() - 1);
        }

        StringBuilder audioPaths = new StringBuilder();
        StringBuilder audioTimes = new StringBuilder();
        if (!mAdapter.getData().isEmpty()) {
            for (int i = 0; i < mAdapter.getData().size(); i++) {
                Recorder recorder = mAdapter.getData().get(i);
                audioPaths.append(recorder.getFilePathString()).append(",");
                audioTimes.append(Math.round(recorder.getTime())).append(",");
            }
            audioPaths.deleteCharAt(audioPaths.length() - 1);
            audioTimes.deleteCharAt(audioTimes.length() - 1);
        }




        return TextUtils.isEmpty(content) && TextUtils.isEmpty(audioPaths) && TextUtils.isEmpty(imagePath);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only finger-up events are handled, and only when the emoji container exists: a touch
        // outside the editor closes the keyboard, while a touch inside it closes the emoji panel.
        if (mEmojiView != null && ev.getAction() == MotionEvent.ACTION_UP) {
            View v = mContentEt;
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null){
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                if(mEmojiView.getVisibility()==View.VISIBLE && isShouldHideInput(mEmojiView,ev)) {
                    hideEmojiFragment();
                }
            } else {
                hideEmojiFragment();
            }
        }
        // Every event is passed on to HomeActivity, and its result is returned whether or not the
        // keyboard or panel were closed here.
        return homeActivity.ondispatchTouchEventFragmetn(ev);
    }

    public boolean isShouldHideInput(View v, MotionEvent event) {
        // Only an EditText is checked; any other view returns false, so nothing is hidden for it.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Strict comparisons make the border count as outside: for an editor at (0,100) sized
            // 300 by 50, a touch at (150,120) returns false and one at (150,200) returns true.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Bimp is static and shared, so its image lists and max are cleared here to keep them from
        // leaking into the next publish screen.
        Bimp.max = 0;
        Bimp.drr.clear();
        Bimp.bmp.clear();
        // Calls MediaManager.stop, then restores ADJUST_PAN in place of the ADJUST_RESIZE set in
        // onCreate.
        MediaManager.stop();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case TAKE_PICTURE:
                    // A photo is added only while below the image limit, and the grid refreshes
                    // either way.
                    if (Bimp.drr.size() < ImgGridAdapter.LIMIT && resultCode == Activity.RESULT_OK) {
                        Bimp.drr.add(path);
                    }
                    adapter.update();
                    break;
                case FROM_PHOTO:
                    // The picker's result is not read from the intent; the grid is only refreshed.
                    adapter.update();
                    break;
                case DELETE_PICTURE:
                    ArrayList<Integer> removeList= data.getIntegerArrayListExtra("remove");
                    List<String> removedPaths = new ArrayList<String>();
                    // Positions are turned into paths before removing, so earlier removals cannot
                    // shift later indices: removing 0 and 2 from [a, b, c] removes a and c and
                    // leaves [b].
                    for( int position : removeList ) {
                        removedPaths.add(adapter.getImage().get(position));
                    }
                    // The removal is applied only when the adapter allows deleting.
                    if(adapter.isCanDelete()){
                        adapter.getImage().removeAll(removedPaths);
                    }



                    adapter.update();
                    break;

                case REQUEST_CODE_LOCATION: // 选择的位置
                    // Shows the address row with the chosen text, keeps the latitude and longitude
                    // in the tag for getLatlang, and shows the delete button.
                    String address = data.getStringExtra("address");
                    String latlng = data.getStringExtra("latlng");
                    View addressView = contentView.findViewById(R.id.address_view);
                    addressView.setVisibility(View.VISIBLE);
                    TextView nameTv = (TextView) contentView.findViewById(R.id.address_name);
                    nameTv.setText(address);
                    nameTv.setTag(latlng);
                    nameTv.setTextColor(Color.parseColor("#4ab9fc"));
                    contentView.findViewById(R.id.btn_delete_address).setVisibility(View.VISIBLE);

                    break;
            }
        }
    }

    @Override
    public void selectedContacts(List<Staff> contactses, ChatGroup group) {
        // The first selection creates the receiver grid; later selections are appended to the
        // existing list with no duplicate check here, then the contacts screen is popped.
        if (mReceiverAdapter == null) {
            mReceiverAdapter = new UserGridAdapter(getActivity(), contactses, mUserCountTv, avatarController);
            mUserGridView.setAdapter(mReceiverAdapter);
        } else {
            List<com.pelrotia.vantop.models.Staff> list = mReceiverAdapter.getList();
            list.addAll(contactses);
            mReceiverAdapter.setList(list);
        }
        homeActivity.onBackPressedFragmetn();
    }
}
