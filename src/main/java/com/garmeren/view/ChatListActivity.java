package com.garmeren.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.ChatDao;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.model.Chat;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.Alert;
import com.garmeren.view.adaptor.ChatListItemAdapter;
import com.garmeren.view.component.AudioRecordDialog;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.ChatTile;
import com.garmeren.view.handler.AddEventHandler;
import com.garmeren.view.handler.RefreshHandler;
import com.garmeren.view.task.DeleteChatTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the chats (Chat.TYPE_CHAT) or news (Chat.TYPE_ACTIVITY) of the event given by the "id"
 * extra. The loaded list is shared through DataCache.chatList, which ChatDetailActivity pages
 * through when a ChatTile is tapped. Without a cached event the screen closes, because every
 * ChatTile needs the event.
 */
public class ChatListActivity extends Activity implements View.OnClickListener, RefreshHandler, AddEventHandler {
    private BackButton backBtn;
    private ImageButton trashBtn;
    private TextView titleView;
    private ListView listView;
    private ChatListItemAdapter listAdapter;

    private DeviceLocationInfo event;
    private Integer eventId;
    private Byte type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_list);
        init();
        if (event == null) {
            finish();
        } else {
            new DataLoadTask(false).execute();
            // "recordFlag" opens the composer at once: true records a voice message first, false
            // writes a text message.
            Bundle paras = getIntent().getExtras();
            if (paras.containsKey("recordFlag")) {
                if (paras.getBoolean("recordFlag")) {
                    AudioRecordDialog.showAndRecord(this, new AudioRecordHandler(), false, false);
                } else {
                    goAddChat(null);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonDao.getInstance().setNavigate(titleView.getText().toString());
        // New messages and finished uploads reach this screen through the chat refresh handler
        // while it is in front.
        CommonDao.getInstance().setChatRefreshHandler(this);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        CommonDao.getInstance().setChatRefreshHandler(null);
    }

    private void init() {
        Bundle paras = getIntent().getExtras();
        if (paras.containsKey("id")) {
            eventId = paras.getInt("id");
            event = DataCache.eventCache.get(eventId);
        }
        type = paras.getByte("type");

        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setText(paras.containsKey("backBtnText") ? paras.getString("backBtnText") : CommonDao.getInstance().getNavigate());
        backBtn.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.titleView);
        if (paras.containsKey("titleText")) {
            titleView.setText(paras.getString("titleText"));
        } else {
            titleView.setText(ApplicationContext.getResString(Chat.TYPE_ACTIVITY.equals(type) ? R.string.NEWS : R.string.CHATS));
        }

        // Deleting is offered only to the event's owner.
        trashBtn = (ImageButton) findViewById(R.id.trashBtn);
        trashBtn.setOnClickListener(this);
        if (event == null || !CommonDao.getInstance(this).isOwner(event.getEMail(), event.getAccountID())) {
            trashBtn.setVisibility(View.GONE);
        }

        listView = (ListView) findViewById(R.id.listView);
        listAdapter = new ChatListItemAdapter(this);
        listView.setAdapter(listAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.trashBtn:
                deleteChats();
                break;
        }
    }

    /**
     * Chats selected by a long press are deleted; with none selected, all chats of this type are
     * removed from the event.
     */
    private void deleteChats() {
        final List<Integer> ids = new ArrayList<>();
        for (ChatTile tile : listAdapter.getSelected()) {
            ids.add(tile.getChat().getID());
        }
        if (ids.size() > 0) {
            Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING),
                    ApplicationContext.getResString(R.string.QUESTION_DELETE), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            new DeleteChatTask(ChatListActivity.this, ChatListActivity.this, event, null, ids).execute();
                        }
                    });
        } else if (listAdapter.getCount() > 0) {
            Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING),
                    ApplicationContext.getResString(R.string.QUESTION_DELETE_ALL), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            new RemoveAllTask().execute();
                        }
                    });
        }
    }

    /**
     * Called by CommonDao's trigger handler (new message, finished upload), by DeleteChatTask and
     * on resume. The event is read again from the cache, and a remote reload runs only when the
     * event is flagged for chat updates.
     */
    @Override
    public void refresh(Object... paras) {
        event = eventId != null ? DataCache.eventCache.get(eventId) : null;
        if (event == null) {
            finish();
        } else if (event.isUpdateChatFlag()) {
            new DataLoadTask(true).execute();
        }
    }

    @Override
    public void setEventId(Integer localId, Integer id) {
        // A local event that the server has just created keeps being found under its new id.
        if (eventId < 0 && localId.equals(eventId)) {
            eventId = id;
        }
    }

    private void goAddChat(Bundle paras) {
        Intent intent = new Intent(this, AddChatFormActivity.class);
        if (paras == null) {
            paras = new Bundle();
        }
        paras.putInt("eventId", event.getID());
        intent.putExtras(paras);
        startActivityForResult(intent, 13);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK && requestCode == 13) {
            event.setUpdateChatFlag(true);
            refresh();
        }
    }

    /**
     * A finished recording goes to the chat form with its file, which queues it as a voice
     * message.
     */
    class AudioRecordHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle paras = new Bundle();
            paras.putString("path", msg.getData().getString("path"));
            paras.putString("fileName", msg.getData().getString("fileName"));
            paras.putLong("duration", msg.getData().getLong("duration"));
            paras.putLong("size", msg.getData().getLong("size"));
            goAddChat(paras);
        }
    }

    /**
     * Loads the event's chats into DataCache.chatList. Chats include the queued and auto-reply
     * ones (getAllChat); other types come from the server list only.
     */
    private class DataLoadTask extends AsyncTask {
        private Boolean remoteFlag;

        DataLoadTask(Boolean remoteFlag) {
            this.remoteFlag = remoteFlag;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                if (Chat.TYPE_CHAT.equals(type)) {
                    DataCache.chatList = ChatDao.getInstance().getAllChat(remoteFlag, event.getID(), type.toString());
                } else {
                    DataCache.chatList = ChatDao.getInstance().getChatList(remoteFlag, event.getID(), type.toString(), 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // setList sorts DataCache.chatList in place, so ChatDetailActivity pages in the
            // order shown here. The newest chat is last.
            listAdapter.setEvent(event);
            listAdapter.setList(DataCache.chatList);
            listAdapter.notifyDataSetChanged();
            listView.setSelection(listAdapter.getCount() - 1);
        }
    }

    private class RemoveAllTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... objects) {
            try {
                return ChatDao.getInstance().removeAllChat(event.getID().toString(), type.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if ("None".equals(result)) {
                event.setUpdateChatFlag(true);
                refresh();
            } else {
                Alert.showTextAlert(ChatListActivity.this, ApplicationContext.getResString(R.string.OPERATION_FAILED));
            }
        }
    }
}
