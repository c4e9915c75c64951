/*
 * Shows the comments attached to one target item of an event, keeps them in a
 * CommentListItemAdapter, and loads, adds and deletes them. setEvent must supply the event, target
 * ID and type before loadData, addComment or deletion are used. New comments are saved as pending
 * operations and shown at once. LoadCommentTask merges pending comments with those from CommentDao
 * off the UI thread, and DeleteCommentTask removes either kind after a confirmation. The optional
 * OnLoadedListener gets the list after loads, additions and triggerReload.
 */
package com.garmeren.view.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommentDao;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.FileManager;
import com.garmeren.model.Comment;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Operation;
import com.garmeren.utils.Alert;
import com.garmeren.view.adaptor.CommentListItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 存放评论的列表，点击，长按
 */

public class CommentListView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	private CommentListItemAdapter listAdapter;
	private DeviceLocationInfo event;
	/**
	 * Comment kind. Operations and pending comments use the action code type + 10, so type 2 maps
	 * to action 12.
	 */
	private Integer type = 0;
	private Integer targetId;
    private ProgressDialog progress;
    private OnLoadedListener onLoadedListener;
    private Boolean nudgeFlag = false;

    public CommentListView(Context context) {
		super(context);
		init();
	}

	public CommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

    public CommentListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setNudgeFlag(Boolean nudgeFlag) {
        this.nudgeFlag = nudgeFlag;
    }

    public void setOnLoadedListener(OnLoadedListener onLoadedListener) {
        this.onLoadedListener = onLoadedListener;
    }

    /**
     * Runs from each constructor. Long-press (delete) handling is attached only if nudgeFlag is
     * false at the moment this runs.
     */
    public void init(){
		listAdapter = new CommentListItemAdapter(this);
		listAdapter.setOnClickListener(this);

        if(!nudgeFlag) {
            listAdapter.setOnLongClickListener(this);
        }
    }

	public DeviceLocationInfo getEvent() {
		return event;
	}

	public void setEvent(DeviceLocationInfo event, Integer targetId, Integer type) {
		this.event = event;
		this.type = type;
		this.targetId = targetId;
	}

	public void loadData(boolean remoteFlag){
        // A target ID of zero or less loads nothing. Otherwise the list is replaced by pending
        // plus fetched comments, with remoteFlag passed on to getCommentList.
        if(targetId > 0) {
            new LoadCommentTask(true, remoteFlag).execute();
        }
    }

    public void recycle(){
        listAdapter.clear();
    }

    public void setData(List<Comment> data){
        listAdapter.setList(data);
    }

    public void addComment(String message, String audioUrl){
        // The pending operation is saved first and the cache is asked to process queued
        // operations. The audio URL is then mapped to its local cache path, and the shown comment
        // is built from the same operation.
        Operation opera = new Operation();
        opera.setAction(type + 10);
        opera.setEventId(event.getID());
        opera.setItemId(targetId);
        opera.setLocalPath(audioUrl);
        opera.setParas(message);
        DatabaseManager.getInstance(getContext()).saveOrUpdateOpera(opera);
        CommonDao.getInstance(getContext()).dealCache(getContext(), "excute_operation");
        DatabaseManager.getInstance(getContext()).insertFile(audioUrl, FileManager.getInstance().getLocalCachePath(audioUrl));
        Comment comment = CommentDao.getInstance().generateFromOperation(opera);
        listAdapter.addComment(comment);
        if(onLoadedListener != null){
            onLoadedListener.onLoaded(listAdapter.getList());
        }
    }

    /**
     * True when any loaded comment's account ID equals the current account. False when the adapter
     * has no list.
     */
    public boolean hasCommented(){
        if(listAdapter != null && listAdapter.getList() != null){
            for(Comment comment: listAdapter.getList()){
                if(CommonDao.getInstance().getAccountId().equals(comment.getAccountID()))
                    return true;
            }
        }

        return false;
    }

    @Override
	public void onClick(View v) {
        // Maps the tapped view back to its row. Only rows with a non-empty audio URL react,
        // toggling playback on that row's play icon.
        int i = listAdapter.getIndexByView(v);
        Comment comment = listAdapter.getItem(i);

        if(comment.getAudioUrl() !=null && comment.getAudioUrl().length() > 0){
            ImageView btn = listAdapter.getPlayIcon(i);
            AudioSwitchPlayer.playOrStopAudio(getContext(), comment.getAudioUrl(), btn);
        }
	}

	@Override
	public boolean onLongClick(final View v) {
        int i = listAdapter.getIndexByView(v);
        Comment comment = listAdapter.getItem(i);
        // Stored in the adapter so the dialog callback can fetch the same comment later through
        // getLongClickObject.
        listAdapter.setLongClickIndex(i);

        // Deletion is offered only to the event owner or the comment's author; anyone else gets no
        // dialog.
        if(CommonDao.getInstance().isOwner(event.getEMail(),event.getAccountID()) ||
                CommonDao.getInstance().isOwner(null,comment.getAccountID().toString())){
            Alert.showConfirmAlert(getContext(), ApplicationContext.getResString(R.string.WARNING), ApplicationContext.getResString(R.string.QUESTION_DELETE),new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Comment comment = listAdapter.getLongClickObject();
                    new DeleteCommentTask(comment).execute();
                }
            });

        }

		return false;
	}

    public void triggerReload(){
        if(onLoadedListener != null){
            onLoadedListener.onLoaded(listAdapter.getList());
        }
    }

    public interface OnLoadedListener{
        void onLoaded(List<Comment> comments);
    }

    /**
     * Deletes one comment in the background. A positive ID is a stored comment removed through
     * CommentDao; any other ID is a pending operation, removed from the database and the temporary
     * comment cache.
     */
    public class DeleteCommentTask extends AsyncTask {

        private Boolean ret = false;
        private Comment comment;

        public DeleteCommentTask(Comment comment){
            this.comment = comment;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            if(comment.getID()>0){
                if( CommentDao.getInstance(getContext()).deleteComment(comment.getID()+"")){
                    ret = true;
                }
            }else {
                DatabaseManager.getInstance().deleteOpera(comment.getID());
                DataCache.tempComments.remove(comment.getID());
                ret = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Only on success: a LoadCommentTask with refreshUiFlag false runs a fetch with
            // remoteFlag true but leaves the list alone, and the comment is removed from the
            // adapter directly.
            if(ret){
                new LoadCommentTask(false, true).execute();
                listAdapter.removeComment(comment);
            }
        }
    }

    /**
     * With refreshUiFlag set, pending comments for this event, target and action code come first,
     * followed by getCommentList results. The combined list then replaces the adapter data on the
     * UI thread. Without the flag, results are fetched but never shown.
     */
    public class LoadCommentTask extends AsyncTask {
        private Boolean refreshUiFlag;
        private Boolean remoteFlag;
        private List<Comment> comments = new ArrayList<Comment>();

        public LoadCommentTask(Boolean refreshUiFlag, Boolean remoteFlag){
            this.refreshUiFlag = refreshUiFlag;
            this.remoteFlag = remoteFlag;
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            if(refreshUiFlag){
                comments.addAll(CommentDao.getInstance().getTempCommentList(event.getID(),targetId, type + 10));
            }
            comments.addAll(CommentDao.getInstance(getContext()).getCommentList(remoteFlag,targetId.toString(),type.toString()));
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if(refreshUiFlag){
                CommentListView.this.setData(comments);
                if(onLoadedListener != null){
                    onLoadedListener.onLoaded(comments);
                }
            }
        }
    }

}
