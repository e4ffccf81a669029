/*
 * A form screen for setting up a voice room. The user picks a cover picture from the gallery or
 * the camera, chooses a language from a bottom sheet, and types a topic of at most 30 non-space
 * characters; the create button is enabled only while the topic field holds text. Tapping create
 * first asks for microphone permission. CreateDone then checks the form and runs a chain of
 * requests: an optional picture upload, then CreateRoom, then getRoomInfo, then JumpMyLineVoice,
 * which swaps in the room screen. The fields avatarAdd, imageFilePath, languageCode and topicStr
 * carry the form state between these asynchronous callbacks.
 */
package com.meldevo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.GCSDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ilongyuan.global.LYIMConstant;
import com.meldevo.InitData;
import com.meldevo.fragment.BaseLiveFragment;
import com.meldevo.fragment.MainFragment;
import com.meldevo.inf.CustomClickListener;
import com.meldevo.inf.StartLiveCallBackListener;
import com.meldevo.model.AnchorModel;
import com.meldevo.model.LanguageModel;
import com.meldevo.model.LineRoomModel;
import com.meldevo.tool.LoadingDialogHelper;
import com.meldevo.tool.Logd;
import com.meldevo.tool.ToastTool;
import com.meldevo.tool.http.JsonReqHandler;
import com.meldevo.tool.http.LineVoiceApi;
import com.meldevo.tool.http.NetException;
import com.meldevo.util.DataModelUtil;
import com.meldevo.util.FileUtils;
import com.meldevo.util.GlideUtils;
import com.meldevo.util.JsonUtil;
import com.meldevo.util.NetworkUtils;
import com.meldevo.util.ResUtil;
import com.meldevo.util.TimeDateUtils;
import com.meldevo.util.Utils;
import com.meldevo.widget.BottomDialog;
import com.meldevo.widget.CustomDialog;
import com.tbruyelle.rxpermissions.Permission;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * create line voice
 */
public class CreateLineVoiceFragment extends BaseLiveFragment {
    /**
     * Tag used only in the permission log lines.
     */
    private static final String TAG = "CreateLineVoiceFragment";

    /**
     * Set to mActivity in initView; every resource lookup and dialog in this class goes through
     * it.
     */
    private Context mContext;
    private RelativeLayout rlCreate;
    private RelativeLayout rlSelectLanguage;
    private TextView tvLanguage;
    private EditText etTopic;
    private TextView tvAvailableNum;
    private ImageView ivAvatar;

    /**
     * Comes from the "model" argument when one is passed, otherwise starts empty. CreateRoom fills
     * it with the sent form values and the server's ids, and it is then handed to the room screen.
     */
    private AnchorModel anchorModel;
    /**
     * Starts empty and is replaced by the parsed room info reply just before the jump.
     */
    private LineRoomModel roomModel;
    /**
     * A copy of the app-wide language list; positions picked in the language sheet index into this
     * list.
     */
    private List<LanguageModel> languageList;
    /**
     * Local path of a newly chosen picture. When it is set, CreateDone uploads it, and this takes
     * precedence over avatarAdd.
     */
    private String imageFilePath;
    /**
     * Target file for the camera, written in takePhoto and read back when request 1001 returns.
     */
    private String cameraFilePath;
    /**
     * Remote avatar address: the user's or model's existing one, or the address returned by the
     * upload.
     */
    private String avatarAdd;
    /**
     * Server-side code for the language, while languageStr holds its display text.
     */
    private String languageCode;
    private String languageStr;
    /**
     * Snapshot of the topic text, taken in CreateDone and sent with the create request.
     */
    private String topicStr;

    /**
     * Topic length limit in characters, with spaces not counted; set to 30 in initData.
     */
    private int MaxEtNum;
    private String anchorId;
    private String anchorName;
    private int anchorLevel;

    private RxPermissions rxPermissions;
    /**
     * Per-request grant flags for the camera flow; both must become true before the camera opens.
     */
    boolean isPerCamera;
    boolean isPerSD;

    /**
     * Built once in initData by createPermissionDialog and reused on each denial.
     */
    private CustomDialog permissionTakePhotoDialog;
    private CustomDialog permissionPhotoDialog;
    private CustomDialog permissionVoiceDialog;

    /**
     * Static, so it is shared by every instance and must be set before back or create is used.
     * onSuccess(null) is called on back and after the jump.
     */
    public static StartLiveCallBackListener startLiveCallBackListener;

    /**
     * Static and not used here except to pass it on to MyLineVoiceFragment after the jump.
     */
    public static CustomClickListener collectClickListener;

    public static void setStartLiveCallBackListener(StartLiveCallBackListener startLiveCallBackListener) {
        CreateLineVoiceFragment.startLiveCallBackListener = startLiveCallBackListener;
    }

    public static void setCollectClickListener(CustomClickListener collectClickListener) {
        CreateLineVoiceFragment.collectClickListener = collectClickListener;
    }

    /**
     * Views are looked up first because initData writes into them. The text watcher is added last,
     * so the topic prefilled by initUI does not fire it; that is why initUI sets the counter and
     * the button state itself.
     */
    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        mContext = mActivity;
        init(view);
        initData();
        initClick();
        initListener();
    }

    @Override
    protected int getLayoutId() {
        // The layout is resolved by name at runtime through ResUtil rather than through a
        // generated R id.
        return ResUtil.getLayoutId(mActivity, "frag_create_linevoice");
    }

    /**
     * Binds the form widgets by resource name; a wrong name leaves a field null.
     */
    private void init(View view) {
        rlCreate = view.findViewById(ResUtil.getId(mContext, "rl_create_Linevoice"));
        rlSelectLanguage = view.findViewById(ResUtil.getId(mContext, "rl_create_linevoice_language"));
        tvLanguage = view.findViewById(ResUtil.getId(mContext, "tv_right_select_language"));
        etTopic = view.findViewById(ResUtil.getId(mContext, "et_create_linevoice_info"));
        tvAvailableNum = view.findViewById(ResUtil.getId(mContext, "tv_create_voice_available_num"));
        ivAvatar = view.findViewById(ResUtil.getId(mContext, "iv_create_linevoice_avatar"));
    }

    private void initData() {
        tvTitle.setText(ResUtil.getStringId(mContext, "title_create_linevoice"));
        // The permission helper is created on this handler 100 ms later, so rxPermissions stays
        // null until that delay has passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rxPermissions = new RxPermissions(mActivity); // where this is an Activity instance
                rxPermissions.setLogging(true);
            }
        }, 100);
        // Copied into a new list, so picks in the sheet index this fragment's own snapshot.
        languageList = new ArrayList<LanguageModel>();
        languageList.addAll(InitData.getInstance().getLanguageLists());
        Logd.i("languageList=" + languageList.toString());

        // The counter starts at the full limit of 30 because the field is empty.
        MaxEtNum = 30;
        tvAvailableNum.setText(MaxEtNum + "");

        // Create stays disabled until the watcher or initUI sees topic text.
        rlCreate.setClickable(false);
        rlCreate.setEnabled(false);
        rlCreate.setBackgroundResource(ResUtil.getDrawableId(mContext, "create_linevoice_unclick"));

        roomModel = new LineRoomModel();

        // A serialized AnchorModel under "model" prefills the form through initUI.
        Bundle bundle = getArguments();
        if (bundle != null) {
            anchorModel = (AnchorModel) bundle.getSerializable("model");
        }
        if (anchorModel != null) {
            initUI();
        } else {
            anchorModel = new AnchorModel();
            languageCode = Utils.getDefaultCountryCode();
            languageStr = InitData.getInstance().getLanguageStrByCode(languageCode);
            tvLanguage.setText(languageStr);
            if (GCSDK.getInstance().mUser.getAvatarAdd() != null && !GCSDK.getInstance().mUser.getAvatarAdd().isEmpty()) {
                avatarAdd = GCSDK.getInstance().mUser.getAvatarAdd();
                GlideUtils.LoadDefaultOpinionCircleImage(mContext, GCSDK.getInstance().mUser.getAvatarAdd(), ivAvatar);
            }
        }
        // All three permission dialogs are built up front: type 1 for the camera, 2 for the
        // gallery, 3 for the microphone.
        createPermissionDialog(1);
        createPermissionDialog(2);
        createPermissionDialog(3);
    }

    /**
     * Copies the passed model into the form. The language falls back to the device default when
     * the model has none, and a theme enables create at once.
     */
    private void initUI() {
        if (anchorModel.getAvatarAdd() != null) {
            avatarAdd = anchorModel.getAvatarAdd();
            GlideUtils.LoadDefaultOpinionCircleImage(mContext, anchorModel.getAvatarAdd(), ivAvatar);
        }
        if (anchorModel.getLiveLanguage() != null) {
            languageStr = InitData.getInstance().getLanguageStrByCode(anchorModel.getLiveLanguage());
            languageCode = anchorModel.getLiveLanguage();
            tvLanguage.setText(languageStr);
        } else {
            languageCode = Utils.getDefaultCountryCode();
            languageStr = InitData.getInstance().getLanguageStrByCode(languageCode);
            tvLanguage.setText(languageStr);
        }
        if (anchorModel.getLiveTheme() != null) {
            etTopic.setText(anchorModel.getLiveTheme());
            etTopic.setSelection(anchorModel.getLiveTheme().length());
            // Example: a theme of "Hi all" has 5 non-space characters, so the counter shows 30 - 5
            // = 25.
            tvAvailableNum.setText((MaxEtNum - anchorModel.getLiveTheme().replaceAll(" ", "").length()) + "");
            rlCreate.setClickable(true);
            rlCreate.setEnabled(true);
            rlCreate.setBackgroundResource(ResUtil.getDrawableId(mContext, "create_linevoice"));
        }
    }

    private void initClick() {
        // Back notifies the static listener and pops this fragment synchronously, before the tap
        // is logged.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLiveCallBackListener.onSuccess(null);
                getFragmentManager().popBackStackImmediate();
                GCSDK.clickButtonData("clickCreatePageCancel");
            }
        });

        rlSelectLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BottomDialog.Builder dialog = new BottomDialog.Builder(mContext);
                dialog.isHasCancelBtn(true);
                dialog.setTitle(ResUtil.getStringId(mContext, "tip_dialog_title"));
                dialog.setLanguageItemLists(languageList);
                dialog.setListener(new BottomDialog.OnBottomDialogItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // The sheet position maps straight into languageList; getValue is the
                        // shown name and getKey the code sent to the server.
                        languageStr = languageList.get(position).getValue();
                        languageCode = languageList.get(position).getKey();
                        tvLanguage.setText(languageStr);
                    }
                });
                dialog.create().show();
                GCSDK.clickButtonData("clickCreatePageSelectLanguage");
            }
        });

        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPhoto();
                GCSDK.clickButtonData("clickCreatePageAvatar");
            }
        });

        // Create does not submit directly; it goes through the microphone permission first.
        rlCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckStreamPermission();
                GCSDK.clickButtonData("clickCreatePageCreateRoom");
            }
        });
    }

    private void initListener() {
        // Keeps the remaining-character counter and the create button in step with the topic, and
        // trims input past the limit.
        etTopic.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                temp = charSequence;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Example: "a b c" has length 5 but 3 non-space characters, so 27 is shown; the
                // counter can go negative before afterTextChanged trims.
                tvAvailableNum.setText((MaxEtNum - charSequence.toString().replaceAll(" ", "").length()) + "");
                // Any text enables create, even spaces only; CreateDone rejects a blank topic
                // separately with trim.
                if (charSequence.length() > 0) {
                    Logd.i("charSequence.length()>0");
                    rlCreate.setClickable(true);
                    rlCreate.setEnabled(true);
                    rlCreate.setBackgroundResource(ResUtil.getDrawableId(mContext, "create_linevoice"));
                } else {
                    Logd.i("charSequence.length()<=0");
                    rlCreate.setClickable(false);
                    rlCreate.setEnabled(false);
                    rlCreate.setBackgroundResource(ResUtil.getDrawableId(mContext, "create_linevoice_unclick"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectionStart = etTopic.getSelectionStart();
                selectionEnd = etTopic.getSelectionEnd();
                // The limit is checked on the non-space length, so spaces can be typed beyond 30
                // characters of total length.
                if (temp.toString().replaceAll(" ", "").length() > MaxEtNum) {
                    // Deletes just one character before the cursor, assuming the edit added a
                    // single character; a multi-character paste past the limit is not fully
                    // trimmed by this step. With the cursor at the start, the last one goes.
                    if (selectionStart < 1) {
                        selectionStart = s.length();
                        selectionEnd = s.length();
                    }
                    s.delete(selectionStart - 1, selectionEnd);
                    // setText runs this watcher again, which recounts the counter for the trimmed
                    // text; the cursor is then moved to the end.
                    etTopic.setText(s);
                    etTopic.setSelection(s.length());
                }
            }
        });
    }

    /**
     * Offers picture sources from DataModelUtil's list: position 0 goes to the gallery and every
     * other position goes to the camera.
     */
    private void selectPhoto() {
        List<String> selectPhotoLists = DataModelUtil.getSelectPhotoList(mContext);
        BottomDialog.Builder dialog = new BottomDialog.Builder(mContext);
        dialog.setTitle(ResUtil.getStringId(mContext, "tip_dialog_title"));
        dialog.isHasCancelBtn(true);
        dialog.setItemLists(selectPhotoLists);
        dialog.setListener(new BottomDialog.OnBottomDialogItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    CheckPhotoPermission();
                } else {
                    CheckCameraPermission();
                }
            }
        });
        dialog.create().show();
    }

    /**
     * requestEach emits one Permission per requested name, so this runs once for RECORD_AUDIO.
     * Only a grant proceeds to CreateDone; both kinds of denial show the same settings dialog.
     */
    private void CheckStreamPermission() {
        rxPermissions.requestEach(
                Manifest.permission.RECORD_AUDIO)
                .subscribe(new Action1<Permission>() {
                    @Override
                    public void call(Permission permission) {
                        if (permission.granted) {

                            CreateDone();
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            showCustomDialog(permissionVoiceDialog);
                        } else {
                            showCustomDialog(permissionVoiceDialog);
                        }
                    }
                });
    }

    /**
     * The flags are reset so that grants from an earlier attempt do not count. Each of the two
     * emissions sets its own flag, and the camera opens on whichever emission completes the pair.
     */
    private void CheckCameraPermission() {
        isPerCamera = false;
        isPerSD = false;
        rxPermissions.requestEach(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Action1<Permission>() {
                    @Override
                    public void call(Permission permission) {
                        // Example: CAMERA granted sets isPerCamera; READ_EXTERNAL_STORAGE granted
                        // next sets isPerSD, and only that second call reaches takePhoto.
                        if (permission.granted) {
                            Logd.i(TAG, "permissiongranted");
                            if (permission.name.equals(Manifest.permission.CAMERA)) {
                                isPerCamera = true;
                            } else if (permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                isPerSD = true;
                            }
                            Logd.i("isPerCamera=" + isPerCamera + "isPerSD=" + isPerSD);
                            if (isPerCamera && isPerSD) {
                                takePhoto();
                            }
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            Logd.i(TAG, "Denied permission without ask never again");
                            showCustomDialog(permissionTakePhotoDialog);
                        } else {
                            Logd.i(TAG, "Denied permission with ask never again");
                            showCustomDialog(permissionTakePhotoDialog);
                        }
                    }
                });
    }

    /**
     * Gallery access needs only storage read permission; a grant opens the picker directly.
     */
    private void CheckPhotoPermission() {
        rxPermissions.requestEach(
                Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Action1<Permission>() {
                    @Override
                    public void call(Permission permission) {
                        if (permission.granted) {
                            Logd.i(TAG, "permissiongranted");
                            getPhotoFromAlbum();
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            Logd.i(TAG, "Denied permission without ask never again");
                            showCustomDialog(permissionPhotoDialog);
                        } else {
                            Logd.i(TAG, "Denied permission with ask never again");
                            showCustomDialog(permissionPhotoDialog);
                        }
                    }
                });
    }

    /**
     * The same dialog instance can be requested again while it is open, for example after repeated
     * denials, so it is shown only when not already showing.
     */
    private void showCustomDialog(CustomDialog dialog) {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Creates an empty timestamp-named JPEG in the external storage root and asks the camera app
     * to write the photo into it.
     */
    private void takePhoto() {
        if (!FileUtils.isSdcardExisting()) {
            ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_no_sdcard"));
            return;
        }
        File imageFile = new File(Environment.getExternalStorageDirectory(), "Img_" + TimeDateUtils.getNowformatImgDate() + ".jpg");
        try {
            // A file with the same timestamp name is deleted and created again.
            if (imageFile.exists()) {
                imageFile.delete();
            }
            imageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is kept for onActivityResult, which takes it as the photo only when the camera
        // reports a picture; it is stored even if file creation failed, because the IOException is
        // only printed.
        cameraFilePath = imageFile.getAbsolutePath();
        Uri imageUri = Uri.fromFile(imageFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Request code 1001 is the camera result handled in onActivityResult; 1002 is the
        // gallery result and 1003 is the settings screen, which has no case there.
        startActivityForResult(intent, 1001);
    }

    /**
     * Opens any app that can return an openable image; the result comes back as request 1002.
     */
    private void getPhotoFromAlbum() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, 1002);
    }

    /**
     * Shows the local picture as a circular preview only; nothing is uploaded until CreateDone.
     */
    private void updateAvatar() {
        Logd.i("imageFilePath=" + imageFilePath);
        GlideUtils.LoadDefaultOpinionLocalCircleImage(mContext, imageFilePath, ivAvatar);
    }

    private void JumpMyLineVoice() {
        // The models are published on the GCSDK singleton for other code, as well as passed in the
        // arguments bundle.
        GCSDK.getInstance().mLineAnchorModel = anchorModel;
        GCSDK.getInstance().mLineRoomModel = roomModel;
        // Pops this fragment's entry and then adds MyLineVoiceFragment in a new transaction;
        // popBackStack is asynchronous, so the pop runs after this method returns. The pop shows the
        // hall again, so this transaction hides it under the room, which shows it again on back.
        GCSDK.getInstance().mFragment = MainFragment.instance;
        getFragmentManager().popBackStack();
        FragmentTransaction ts = getFragmentManager().beginTransaction();
        Fragment chatFragment = new MyLineVoiceFragment();
        ts.add(ResUtil.getId(mActivity, "fl_view"), chatFragment, MyLineVoiceFragment.class.getName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("anchor", anchorModel);
        bundle.putSerializable("room", roomModel);
        bundle.putString("streamUrl", anchorModel.getStreamUrl());
        // isCreate = 1 is passed to the room screen together with the anchor, the room and the
        // stream URL.
        bundle.putInt("isCreate", 1);
        chatFragment.setArguments(bundle);
        ts.hide(this);
        ts.hide(MainFragment.instance);
        ts.show(chatFragment).addToBackStack(MyLineVoiceFragment.class.getName());
        ts.commit();
        // The listener is told of success after the commit is queued, and the collect listener is
        // then handed to the room screen.
        startLiveCallBackListener.onSuccess(null);
        MyLineVoiceFragment.setCollectClickListener(collectClickListener);
    }

    /**
     * Validates in this order and stops at the first failure with a toast: a picture or existing
     * avatar, a language, a non-blank topic, then no emoji. Example: a topic of "   " passes the
     * button check but trims to empty here.
     */
    private void CreateDone() {
        if ((imageFilePath == null || imageFilePath.isEmpty()) && (avatarAdd == null || avatarAdd.isEmpty())) {
            ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_upload_photo"));
            return;
        }
        if (languageCode == null || languageCode.isEmpty()) {
            ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_select_language"));
            return;
        }
        topicStr = etTopic.getText().toString();
        if (topicStr.trim().isEmpty()) {
            ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_create_empty_signature"));
            return;
        }
        if (Utils.containsEmoji(topicStr)) {
            ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_create_emoji_signature"));
            return;
        }
        // The progress dialog stays open through upload, create and room info; each failure
        // callback closes it, and so does a reply that made no room.
        LoadingDialogHelper.startProgressDialog(mContext);
        // The anchor's name, level and id are read from the SDK user at submit time, not when the
        // screen opened.
        anchorName = GCSDK.getInstance().mUser.getAnchorName();
        anchorLevel = GCSDK.getInstance().mUser.getAnchorLevel();
        anchorId = GCSDK.getInstance().anchorId;
        // A new local picture wins: it is downscaled, saved as a new file and uploaded, and
        // CreateRoom runs from the upload callback. Otherwise the existing avatar address is used
        // directly.
        if (imageFilePath != null && !imageFilePath.isEmpty()) {
            Bitmap bitmap = FileUtils.getSmallImage(imageFilePath);
            File imgFile = FileUtils.saveBitmapFile(bitmap);
            uploadImg(imgFile);
        } else if (avatarAdd != null && !avatarAdd.isEmpty()) {
            CreateRoom();
        }
    }

    /**
     * Uploads the cover picture; the reply data is the new avatar address, which must be stored
     * before CreateRoom sends it.
     */
    private void uploadImg(File file) {
        LineVoiceApi.uplodaPhoto(mContext, anchorId, GCSDK.getInstance().gameKey, LYIMConstant.server, file, new JsonReqHandler(mContext) {
            @Override
            public void ReqYes(String content) {
                String jsonStr = NetworkUtils.getReturnData(mContext, content);
                Logd.i("uplodaPhotojsonStr=" + jsonStr);
                // A null or empty reply ends the flow without a room and leaves the form as it is.
                if (jsonStr != null && !jsonStr.isEmpty()) {
                    avatarAdd = jsonStr;
                    CreateRoom();
                } else {
                    endWithoutRoom(jsonStr);
                }
            }

            @Override
            public void ReqNo(NetException slException, int errorCode) {
                slException.printStackTrace();
                LoadingDialogHelper.stopProgressDialog();
            }
        });
    }

    /**
     * Sends the form and the anchor identity to create the room; on success the anchor model is
     * filled and the room info is fetched.
     */
    private void CreateRoom() {
        LineVoiceApi.createLineVoice(mContext, anchorId, GCSDK.getInstance().gameKey, anchorName, anchorLevel,
                topicStr, languageCode, LYIMConstant.server, avatarAdd, LYIMConstant.clientId,
                new JsonReqHandler(mContext) {
                    @Override
                    public void ReqYes(String content) {
                        String jsonStr = NetworkUtils.getReturnData(mContext, content);
                        Logd.i("createLineVoicejsonStr=" + jsonStr);
                        // The server returns "[]" when no room was made, so that reply is treated
                        // like an empty one: the dialog closes and the data-error toast shows.
                        if (jsonStr != null && !jsonStr.isEmpty() && !jsonStr.equalsIgnoreCase("[]")) {
                            try {
                                // getIntValue yields 0 for a missing roomId or imGroupId, while a
                                // missing url stays null.
                                JSONObject object = JSON.parseObject(jsonStr);
                                int roomId = object.getIntValue("roomId");
                                String streamUrl = object.getString("url");
                                int imGroupId = object.getIntValue("imGroupId");

                                // Both the sent values and the server's ids are stored on the
                                // model, because getRoomInfo reads the ids from it and the room
                                // screen receives it.
                                anchorModel.setAnchorLevel(anchorLevel);
                                anchorModel.setAnchorName(anchorName);
                                anchorModel.setAvatarAdd(avatarAdd);
                                anchorModel.setLiveLanguage(languageCode);
                                anchorModel.setImGroupId(imGroupId);
                                anchorModel.setLiveTheme(topicStr);
                                anchorModel.setRoomId(roomId);
                                anchorModel.setStreamUrl(streamUrl);
                                anchorModel.setAnchorId(anchorId);
                                getRoomInfo();
                            } catch (Exception e) {
                                Logd.i("Exception=" + e);
                                endWithoutRoom(jsonStr);
                            }
                        } else {
                            endWithoutRoom(jsonStr);
                        }
                    }

                    @Override
                    public void ReqNo(NetException slException, int errorCode) {
                        slException.printStackTrace();
                        LoadingDialogHelper.stopProgressDialog();
                    }
                });
    }

    /**
     * Closes the progress dialog when a reply made no room. A reply with data that could not be
     * used gets the data-error toast; an error code already got its toast from getReturnData.
     */
    private void endWithoutRoom(String jsonStr) {
        // Both the upload and create paths end here, so the dialog opened in CreateDone is closed
        // in each of them.
        LoadingDialogHelper.stopProgressDialog();
        if (jsonStr != null) {
            ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "data_anomaly"));
        }
    }

    /**
     * Fetches the newly made room using the anchor id as both requester and owner, together with
     * the new room id.
     */
    private void getRoomInfo() {
        LineVoiceApi.getLineRoomInfo(mContext, anchorModel.getAnchorId(),
                GCSDK.getInstance().gameKey, anchorModel.getAnchorId(), anchorModel.getRoomId(),
                new JsonReqHandler(mContext) {
                    @Override
                    public void ReqYes(String content) {
                        // The dialog closes on any reply, before parsing, so a failed parse or an
                        // empty reply leaves the user on the form with no toast.
                        LoadingDialogHelper.stopProgressDialog();
                        String jsonStr = NetworkUtils.getReturnData(mContext, content);
                        Logd.i("getLineRoomInfojsonStr=" + jsonStr);
                        if (jsonStr != null && !jsonStr.isEmpty()) {
                            // The parsed room replaces the empty model from initData, then the
                            // screen switches to the room.
                            roomModel = JsonUtil.StringToObj(jsonStr, LineRoomModel.class);

                            JumpMyLineVoice();
                        }
                    }

                    @Override
                    public void ReqNo(NetException slException, int errorCode) {
                        // A failure after the room was made only closes the dialog; the anchor
                        // model keeps the new room's values.
                        slException.printStackTrace();
                        LoadingDialogHelper.stopProgressDialog();
                    }
                });
    }

    /**
     * Hides the keyboard using the topic field's window token, and only when the input method
     * manager reports itself active.
     */
    public void hideInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(etTopic.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Keeps the keyboard from staying open after the screen stops, for example after the jump to
     * the room.
     */
    @Override
    public void onStop() {
        super.onStop();
        hideInput();
    }

    // type  1:takephoto 2:photo 3:voice
    private void createPermissionDialog(final int type) {
        CustomDialog.Builder dialog = new CustomDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(inflater.inflate(ResUtil.getLayoutId(mContext, "dialog_permission_layout"), null));
        if (type == 1) {
            dialog.setTitle(ResUtil.getStringId(mContext, "dialog_permission_takephoto_title"));
            dialog.setMessage(ResUtil.getStringId(mContext, "dialog_permission_takephoto_message"));
        } else if (type == 2) {
            dialog.setTitle(ResUtil.getStringId(mContext, "dialog_permission_photo_title"));
            dialog.setMessage(ResUtil.getStringId(mContext, "dialog_permission_photo_message"));
        } else if (type == 3) {
            dialog.setTitle(ResUtil.getStringId(mContext, "dialog_permission_voice_title"));
            dialog.setMessage(ResUtil.getStringId(mContext, "dialog_permission_voice_message"));
        }
        // The negative button has an empty handler and does nothing beyond what CustomDialog
        // itself does.
        dialog.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The positive button opens this app's page in system settings so the user can
                // grant the permission by hand.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                intent.setData(uri);
                // Request code 1003 has no case in onActivityResult, so returning from settings
                // changes nothing on the form.
                startActivityForResult(intent, 1003);
            }
        });
        if (type == 1) {
            permissionTakePhotoDialog = dialog.create();

        } else if (type == 2) {
            permissionPhotoDialog = dialog.create();

        } else if (type == 3) {
            permissionVoiceDialog = dialog.create();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1001:
                // The camera writes into cameraFilePath set in takePhoto; a cancelled camera keeps
                // the earlier photo or avatar.
                if (resultCode == Activity.RESULT_OK) {
                    imageFilePath = cameraFilePath;
                    updateAvatar();
                }
                break;
            case 1002:
                Logd.i("resultCode=" + resultCode);
                // The picked content URI is resolved to a file path, which then wins over
                // avatarAdd at submit time.
                if (resultCode == Activity.RESULT_OK) {
                    Logd.i("data.getData()=" + data.getData());
                    imageFilePath = FileUtils.getPath(mContext, data.getData());
                    updateAvatar();
                }
                break;
            default:
                break;
        }
        // super is called for every request code, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
