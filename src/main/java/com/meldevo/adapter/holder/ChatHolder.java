package com.meldevo.adapter.holder;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevo.inf.ItemOnclickListener;
import com.meldevo.model.VoiceMessageModel;
import com.meldevo.tool.Logd;
import com.meldevo.util.GlideUtils;
import com.meldevo.util.ResUtil;
import com.meldevo.util.TimeDateUtils;
import com.meldevo.widget.RoomMsgOpinionPopupWindow;

/**
 * One chat row. The view type is the message type: 7 and 6 plain messages, 2 and 3 their
 * translated forms, 4 a system line, 5 a time divider. Views a layout does not hold are skipped.
 * A long press on a message (2, 3, 6, 7) opens RoomMsgOpinionPopupWindow: type 1 (translate) for a
 * plain row, type 2 (original) for a translated row; its button calls the listener with that type,
 * the copy button puts the message text on the clipboard.
 */
public class ChatHolder extends BaseHolder {

    private static final String TAG = "ChatHolder";

    private TextView tvLevel;
    private TextView tvNick;
    private TextView tvContent;
    private TextView tvTranslate;
    private TextView tvTime;
    private ImageView ivAvatar;

    private VoiceMessageModel mData;
    private int mPosition;
    private ItemOnclickListener itemOnclickListener;

    public ChatHolder(int layoutId, ViewGroup parent, int viewType) {
        super(layoutId, parent, viewType);
        // Layouts differ per view type. An id a layout lacks gives null, and refreshData checks
        // each view.
        tvLevel = (TextView) itemView.findViewById(ResUtil.getId(mContext, "tv_chat_msg_level"));
        tvNick = (TextView) itemView.findViewById(ResUtil.getId(mContext, "tv_chat_msg_nick"));
        tvContent = (TextView) itemView.findViewById(ResUtil.getId(mContext, "tv_chat_msg_content"));
        tvTranslate = (TextView) itemView.findViewById(ResUtil.getId(mContext, "tv_chat_msg_translate"));
        tvTime = (TextView) itemView.findViewById(ResUtil.getId(mContext, "tv_chat_msg_time"));
        ivAvatar = (ImageView) itemView.findViewById(ResUtil.getId(mContext, "iv_chat_msg_avatar"));
        // Only message rows get a long press. System (4) and time (5) rows have none.
        if (isMessageType(viewType)) {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showOpinionWindow();
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

    public void setItemOnclickListener(ItemOnclickListener itemOnclickListener) {
        this.itemOnclickListener = itemOnclickListener;
    }

    @Override
    public void refreshData(Object data, int position) {
        mData = (VoiceMessageModel) data;
        // Kept as the fallback position for a popup click when getAdapterPosition has none.
        mPosition = position;
        // With null data the views keep whatever the previously bound row showed.
        if (mData == null) {
            return;
        }
        if (tvTime != null) {
            // Message times are seconds; getParseMsgTime converts them itself.
            tvTime.setText(TimeDateUtils.getParseMsgTime(mContext, mData.getTime()));
        }
        if (tvLevel != null) {
            // System text arrives with an empty level, which shows no badge.
            if (TextUtils.isEmpty(mData.getLevel())) {
                tvLevel.setVisibility(View.GONE);
            } else {
                tvLevel.setVisibility(View.VISIBLE);
                tvLevel.setText("Lv." + mData.getLevel());
            }
        }
        if (tvNick != null) {
            // Null nick and content are shown as empty text.
            tvNick.setText(mData.getNick() == null ? "" : mData.getNick());
        }
        if (tvContent != null) {
            tvContent.setText(mData.getContent() == null ? "" : mData.getContent());
        }
        if (tvTranslate != null) {
            // The translation sits under the text and is hidden while there is none.
            if (TextUtils.isEmpty(mData.getContentTranslate())) {
                tvTranslate.setText("");
                tvTranslate.setVisibility(View.GONE);
            } else {
                tvTranslate.setText(mData.getContentTranslate());
                tvTranslate.setVisibility(View.VISIBLE);
            }
        }
        if (ivAvatar != null) {
            // Loaded on every bind so a recycled row does not keep the previous avatar.
            GlideUtils.LoadDefaultOpinionCircleImage(mContext, mData.getAvatar(), ivAvatar);
        }
    }

    /**
     * 7 and 6 are plain messages, 2 and 3 their translated forms.
     */
    private static boolean isMessageType(int viewType) {
        return viewType == 7 || viewType == 6 || viewType == 2 || viewType == 3;
    }

    private void showOpinionWindow() {
        if (mData == null) {
            return;
        }
        // A translated row offers the original text (2), a plain row offers a translation (1).
        final int type = (mViewType == 2 || mViewType == 3) ? 2 : 1;
        // Captured so the popup acts on the message it was opened for, even if the holder is
        // rebound meanwhile.
        final VoiceMessageModel data = mData;
        RoomMsgOpinionPopupWindow window = new RoomMsgOpinionPopupWindow(mContext, type,
                new RoomMsgOpinionPopupWindow.OnclickWindowInterface() {
                    @Override
                    public void onWindowClick() {
                        if (itemOnclickListener != null) {
                            // The adapter reads its list at this position, so take the holder's
                            // current one when known.
                            int position = getAdapterPosition();
                            if (position == RecyclerView.NO_POSITION) {
                                position = mPosition;
                            }
                            Logd.i(TAG, "onWindowClick type=" + type + "_position=" + position);
                            itemOnclickListener.onClick(itemView, data, type, position);
                        }
                    }

                    @Override
                    public void onClickCopy() {
                        // If the clipboard service is unavailable the copy does nothing.
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            // Null content is copied as an empty string.
                            clipboard.setPrimaryClip(ClipData.newPlainText("message",
                                    data.getContent() == null ? "" : data.getContent()));
                        }
                    }
                });
        // Anchored to the message text when the layout has it, otherwise to the whole row.
        window.show(tvContent != null ? tvContent : itemView);
    }
}
