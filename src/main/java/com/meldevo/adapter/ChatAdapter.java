/*
 * Chat message list in which every element is a `VoiceMessageModel` and its message type is also
 * its view type. Type 7 and type 6 rows show plain messages, types 2 and 3 show them with a
 * translation, type 5 is a time divider and type 4 is a system line. `addData` appends live
 * messages and `addDatas` prepends history; both add a type-5 divider when a message is at least
 * `VoiceConstant.TimeDiff` after the one before it, using `lastTime`. Translation clicks swap a
 * row between 7 and 2, or between 6 and 3, and refresh it.
 */
package com.meldevo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.meldevo.adapter.holder.BaseHolder;
import com.meldevo.adapter.holder.ChatHolder;
import com.meldevo.config.VoiceConstant;
import com.meldevo.inf.CallBackListener;
import com.meldevo.inf.ItemOnclickListener;
import com.meldevo.model.VoiceMessageModel;
import com.meldevo.tool.Logd;
import com.meldevo.util.ResUtil;
import com.meldevo.util.Utils;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> {

    private static final String TAG = "ChatAdapter";
    private ArrayList<Object> datas;
    /**
     * Used only to decide whether a divider is needed; `addDatas` restores it so later live
     * messages still compare with the newest shown message.
     */
    private long lastTime;//记录上一条消息的时间戳
    private Context context;

    public ChatAdapter(Context context) {
        datas = new ArrayList<>();
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public void onBindViewHolder(BaseHolder viewHoler, int postion) {
        Object data = datas.get(postion);
        viewHoler.refreshData(data, postion);
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logd.e(TAG, "viewType: " + viewType);
        // Only the four message layouts (7, 2, 6, 3) get the translate listener; dividers (5) and
        // system lines (4) do not react to clicks.
        if (viewType == 7) {
            int viewid = ResUtil.getLayoutId(parent.getContext(), "ilong_chat_msg_left");
            ChatHolder chatHolder = new ChatHolder(viewid, parent, viewType);
            chatHolder.setItemOnclickListener(translateListener);
            return chatHolder;
        } else if (viewType == 2) {
            int viewid = ResUtil.getLayoutId(parent.getContext(), "ilong_chat_msg_left_translate");
            ChatHolder chatHolder = new ChatHolder(viewid, parent, viewType);
            chatHolder.setItemOnclickListener(translateListener);
            return chatHolder;
        } else if (viewType == 6) {
            int viewid = ResUtil.getLayoutId(parent.getContext(), "ilong_chat_msg_left_send");
            ChatHolder chatHolder = new ChatHolder(viewid, parent, viewType);
            chatHolder.setItemOnclickListener(translateListener);
            return chatHolder;
        } else if (viewType == 3) {
            int viewid = ResUtil.getLayoutId(parent.getContext(), "ilong_chat_msg_send_translate");
            ChatHolder chatHolder = new ChatHolder(viewid, parent, viewType);
            chatHolder.setItemOnclickListener(translateListener);
            return chatHolder;
        } else if (viewType == 5) {//时间
            int viewid = ResUtil.getLayoutId(parent.getContext(), "ilong_chat_msg_time");
            return new ChatHolder(viewid, parent, viewType);
        } else if (viewType == 4) {
            int viewid = ResUtil.getLayoutId(parent.getContext(), "ilong_chat_msg_system");
            return new ChatHolder(viewid, parent, viewType);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The cast means every element, dividers included, must be a `VoiceMessageModel`.
        VoiceMessageModel data = (VoiceMessageModel) datas.get(position);
        return data.getMessageType();
    }

    /**
     * 添加单条数据
     *
     * @param data
     */
    public void addData(Object data) {
        // A time of 0 skips the divider check but still sets `lastTime` to 0, so the next timed
        // message is compared with 0. With `lastTime` 1000, a message at 1000+TimeDiff gets a
        // divider first and the range inserted is two items.
        if (data != null && datas != null) {
            int start = datas.size();
            VoiceMessageModel model = (VoiceMessageModel) data;
            if (model.getTime() != 0) {
                if ((model.getTime() - lastTime) >= VoiceConstant.TimeDiff) {
                    datas.add(new VoiceMessageModel(5, model.getTime()));
                }
            }
            Logd.i("lastTime="+lastTime+"_model.getTime()="+model.getTime());
            datas.add(data);
            notifyItemRangeInserted(start, datas.size() - start);
            lastTime = model.getTime();
        }
    }

    /**
     * 往头部添加数据
     *
     * @param data
     */
    public void addDatas(ArrayList<Object> data) {
        if (data != null && datas != null && data.size() != 0) {
            // The history block is scanned from lastTime 0, so its first timed message always gets
            // a divider; live messages already shown keep comparing against the newest one.
            long liveTime = lastTime;
            lastTime = 0;
            ArrayList<Object> tempData = new ArrayList<>();
            tempData.addAll(data);
            int j = 0;
            // The loop walks a copy while inserting into `data`; j counts dividers already added
            // to shift the index. E.g. [A,B] with both needing dividers: i=0 inserts at 0 giving
            // [dA,A,B]; i=1 inserts at 2 giving [dA,A,dB,B].
            for (int i = 0; i < tempData.size(); i++) {
                VoiceMessageModel msgModel = (VoiceMessageModel) tempData.get(i);
                if (msgModel.getTime() != 0) {
                    if ((msgModel.getTime() - lastTime) >= VoiceConstant.TimeDiff) {
                        data.add(i + j, new VoiceMessageModel(5, msgModel.getTime()));
                        j++;
                    }
                }
                lastTime = msgModel.getTime();
            }
            // When the list was empty, `lastTime` keeps the newest history time so the next live
            // message is compared with it.
            if (!datas.isEmpty()) {
                lastTime = liveTime;
            }
            // Prepending shifts every position, so the whole list is refreshed instead of a range.
            datas.addAll(0, data);
            notifyDataSetChanged();
        }
    }

    public ArrayList<Object> getDatas() {
        return datas;
    }

    /**
     * Returns -1 when the text is not a valid long, including when it is null.
     */
    public long stringToLong(String data) {
        try {
            return Long.parseLong(data);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return -1L;
    }

    public void clearData() {
        datas.clear();
        notifyDataSetChanged();
    }

    /**
     * Changes only the list; the matching `notifyItemRemoved` is done separately by
     * `deleteIndexView`.
     */
    public void deleteIndexData(int index) {
        if (datas.size() > index && index > -1) {
            datas.remove(index);
        }
    }

    public void deleteIndexView(int index) {
        if (datas.size() > index && index > -1) {
            notifyItemRemoved(index);
        }
    }

    /**
     * One listener shared by all clickable rows: click type 1 asks for a translation, type 2 shows
     * the original again.
     */
    private ItemOnclickListener translateListener = new ItemOnclickListener() {
        @Override
        public void onClick(View view, Object data, int type, int position) {
            VoiceMessageModel model = (VoiceMessageModel) data;
            if (type == 1) {//翻译
                // The translation arrives later through the callback.
                Utils.TransLateMsg(context, model.getContent(), position, new CallBackListener() {
                    @Override
                    public void callBack(Object data, int position) {
                        Logd.i("translateListener data=" + data + "_position" + position);
                        // The message is found again when the translation arrives, as history may
                        // have been added above it meanwhile.
                        VoiceMessageModel itemdata = model;
                        Logd.i("translateListener itemdata=" + itemdata.toString());
                        itemdata.setContentTranslate((String) data);
                        // A received row (7) becomes 2; any other type, e.g. a sent row 6, becomes
                        // 3.
                        if (itemdata.getMessageType() == 7) {
                            itemdata.setMessageType(2);
                        } else {
                            itemdata.setMessageType(3);
                        }
                        notifyItemChanged(datas.indexOf(model));
                    }
                });
            } else if (type == 2) {//原文
                // Unlike the translate path, this uses the clicked position directly, since the
                // change is made at once. Type 2 goes back to 7; any other type becomes 6.
                VoiceMessageModel itemdata = (VoiceMessageModel) datas.get(position);
                Logd.i("translateListener itemdata=" + itemdata.toString());
                itemdata.setContentTranslate(null);
                if (itemdata.getMessageType() == 2) {
                    itemdata.setMessageType(7);
                } else {
                    itemdata.setMessageType(6);
                }
                notifyItemChanged(position);
            }
        }
    };

}
