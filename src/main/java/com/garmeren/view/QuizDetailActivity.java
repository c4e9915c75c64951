package com.garmeren.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.QuizDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Quiz;
import com.garmeren.utils.Alert;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.adaptor.QuizPagerAdapter;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.component.QuizPage;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.handler.RefreshHandler;
import com.garmeren.view.task.DeleteQuizAudioTask;
import com.garmeren.view.task.DeleteQuizTask;
import com.garmeren.view.task.LikeQuizTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through DataCache.quizList, one QuizPage per quiz. Answers given on a page are kept on the
 * Quiz objects of DataCache.quizList (answer set, submit flag cleared by the answer views), so
 * QuizListActivity.addAnswer sends them the same way as its own.
 */
public class QuizDetailActivity extends Activity implements RefreshHandler, CallbackHandler, ViewPager.OnPageChangeListener,
        View.OnClickListener {
    private ViewPager quizContainer;
    private QuizPagerAdapter pagerAdapter;
    private BackButton backBtn;
    private TextView indexView;
    private View bottomBar;
    private ImageButton operaBtn;
    private ImageButton jfyBtn;
    private DeviceLocationInfo event;
    private Quiz quiz;
    private Integer initQuizId = null;

    private final int CALLBACK_ACTION_EDIT = 0;
    private final int CALLBACK_ACTION_DELETE = 1;
    private final int CALLBACK_ACTION_DELETEAUDIO = 2;

    /**
     * QuizPage calls this after an answer in study mode when the event title ends with "!": the
     * next quiz is shown.
     */
    private CallbackHandler nextQuizHandler = new CallbackHandler() {
        @Override
        public void callback(Object... paras) {
            changeQuiz(1);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz);

        initParas();
        if (event == null) {
            finish();
            return;
        }
        initView();
        // One argument: build the pages from the cached list only.
        refresh(false);
    }

    public void onPause() {
        ImageLoader.stop();
        super.onPause();
    }

    public void onStop() {
        super.onStop();
        AudioSwitchPlayer.forceStop();
    }

    /**
     * Audio stops and every page is recycled on each way out.
     */
    public void finish() {
        AudioSwitchPlayer.forceStop();
        if (pagerAdapter != null) {
            pagerAdapter.recycle();
        }
        super.finish();
    }

    /**
     * "eventId" names an event of DataCache.eventCache; without it the screen closes. "quizId" is
     * the quiz shown first.
     */
    private void initParas() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        event = DataCache.eventCache.get(bundle.getInt("eventId"));
        if (bundle.containsKey("quizId")) {
            initQuizId = bundle.getInt("quizId");
        }
    }

    private void initView() {
        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setText(CommonDao.getInstance().getNavigate());
        backBtn.setOnClickListener(this);
        indexView = (TextView) findViewById(R.id.indexView);
        indexView.setOnClickListener(this);
        bottomBar = findViewById(R.id.bottomBar);
        operaBtn = (ImageButton) findViewById(R.id.operaBtn);
        operaBtn.setOnClickListener(this);
        jfyBtn = (ImageButton) findViewById(R.id.jfyBtn);
        jfyBtn.setOnClickListener(this);
        quizContainer = (ViewPager) findViewById(R.id.pageContainer);
        // The adapter gathers the background photos of DataCache.photoList when it is made.
        pagerAdapter = new QuizPagerAdapter();
        quizContainer.setAdapter(pagerAdapter);
        quizContainer.setOnPageChangeListener(this);
    }

    /**
     * One argument rebuilds the pages from DataCache.quizList. No arguments first reload the list
     * from the server, unless an exam is going on: then the cached list holds answers not yet
     * submitted and is kept.
     */
    public void refresh(Object... paras) {
        Boolean remoteFlag = true;
        if (paras != null && paras.length == 1) {
            remoteFlag = false;
        }
        new DataLoadTask(remoteFlag).execute();
    }

    private class DataLoadTask extends AsyncTask {
        private Boolean remoteFlag;

        DataLoadTask(Boolean remoteFlag) {
            this.remoteFlag = remoteFlag;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                if (remoteFlag && !event.isExamFlag()) {
                    List<Quiz> quizs = QuizDao.getInstance().getQuizList(true, event.getID(), "0", "200");
                    if (quizs != null) {
                        DataCache.quizList = quizs;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (DataCache.quizList == null || DataCache.quizList.size() == 0) {
                finish();
                return;
            }
            try {
                List<QuizPage> pages = new ArrayList<QuizPage>();
                for (Quiz q : DataCache.quizList) {
                    QuizPage page = QuizPage.createPage(QuizDetailActivity.this, event, q);
                    // load() reads the backgrounds from the adapter.
                    page.setAdapter(pagerAdapter);
                    page.setNextHandler(nextQuizHandler);
                    pages.add(page);
                }
                Integer index = initQuizId != null ? DataCache.getIndexInQuiz(initQuizId) : null;
                if (index == null) {
                    index = 0;
                }
                // Detaching the adapter destroys (recycles) the pages shown so far; attaching it
                // again builds the new ones.
                quizContainer.setAdapter(null);
                pagerAdapter.getListViews().clear();
                pagerAdapter.getListViews().addAll(pages);
                quizContainer.setAdapter(pagerAdapter);
                // onPageSelected does not fire for the page already current, so showQuiz is
                // called here as well.
                quizContainer.setCurrentItem(index);
                showQuiz();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A step outside 0 .. count-1 is ignored.
     */
    private void changeQuiz(int step) {
        int target = quizContainer.getCurrentItem() + step;
        if (target >= 0 && target < pagerAdapter.getCount()) {
            quizContainer.setCurrentItem(target);
            showQuiz();
        }
    }

    /**
     * Shows "n/total" (also kept as the navigation text for the next screen's back button), takes
     * the current quiz and sets the bottom bar for it.
     */
    private void showQuiz() {
        QuizPage currView = pagerAdapter.getIndexView(quizContainer.getCurrentItem());
        if (currView == null) {
            return;
        }
        indexView.setText((quizContainer.getCurrentItem() + 1) + "/" + pagerAdapter.getCount());
        CommonDao.getInstance().setNavigate(indexView.getText().toString());
        // Audio of the page left behind stops.
        AudioSwitchPlayer.forceStop();
        quiz = currView.getQuiz();
        initQuizId = quiz.getID();
        configBottomBar();
    }

    /**
     * A quiz not yet on the server (id not positive) has no bar. A just-for-you quiz (negative
     * fromID) shows the just-for-you button; the options button shows when the user may edit or
     * delete the quiz.
     */
    private void configBottomBar() {
        if (quiz.getID() <= 0) {
            bottomBar.setVisibility(View.GONE);
            return;
        }
        bottomBar.setVisibility(View.VISIBLE);
        if (quiz.getFromID() != null && quiz.getFromID() < 0) {
            jfyBtn.setVisibility(View.VISIBLE);
        } else {
            jfyBtn.setVisibility(View.GONE);
        }
        if (canEdit() || canDelete()) {
            operaBtn.setVisibility(View.VISIBLE);
        } else {
            operaBtn.setVisibility(View.GONE);
        }
    }

    private boolean canEdit() {
        return CommonDao.getInstance().isOwner(null, quiz.getAccountID());
    }

    /**
     * The event owner, the quiz owner, or a rank of at least 10000 that passes checkRank may
     * delete.
     */
    private boolean canDelete() {
        return CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID())
                || CommonDao.getInstance().isOwner(null, quiz.getAccountID())
                || (event.getRank().intValue() >= 10000 && event.checkRank());
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
            case R.id.indexView:
                finish();
                break;
            case R.id.operaBtn:
                showMoreOption();
                break;
            case R.id.jfyBtn:
                showJustForYouDialog();
                break;
        }
    }

    private void showMoreOption() {
        if (quiz == null) {
            return;
        }
        List<String> nameList = new ArrayList<String>();
        List<Integer> actionList = new ArrayList<Integer>();
        if (canEdit()) {
            nameList.add(ApplicationContext.getResString(R.string.EDIT));
            actionList.add(CALLBACK_ACTION_EDIT);
        }
        if (canDelete()) {
            nameList.add(ApplicationContext.getResString(R.string.DELETE));
            actionList.add(CALLBACK_ACTION_DELETE);
        }
        if (canEdit() && quiz.getAudioUrl() != null && quiz.getAudioUrl().length() > 0) {
            nameList.add(ApplicationContext.getResString(R.string.DELETE_AUDIO));
            actionList.add(CALLBACK_ACTION_DELETEAUDIO);
        }
        PopMenu.show(this, this, Gravity.BOTTOM | Gravity.RIGHT, nameList, null, actionList, operaBtn);
    }

    /**
     * PopMenu hands back the action code as paras[0].
     */
    public void callback(Object... paras) {
        if (paras == null || paras.length == 0 || !(paras[0] instanceof Integer)) {
            return;
        }
        switch ((Integer) paras[0]) {
            case CALLBACK_ACTION_EDIT: {
                Intent intent = new Intent(this, QuizFormActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("eventId", quiz.getFollowingID());
                bundle.putInt("quizId", quiz.getID());
                bundle.putString("title", quiz.getTitle());
                bundle.putString("content", quiz.getContent());
                bundle.putString("extraInfo", quiz.getExtraInfo());
                bundle.putString("fileUrl", quiz.getFileUrl());
                bundle.putString("selection", quiz.getSelection());
                bundle.putString("answerKey", quiz.getAnswerKey());
                intent.putExtras(bundle);
                startActivityForResult(intent, 5);
                break;
            }
            case CALLBACK_ACTION_DELETE:
                deleteQuiz();
                break;
            case CALLBACK_ACTION_DELETEAUDIO: {
                final Quiz q = quiz;
                Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING),
                        "Do you want to delete the audio of this quiz?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new DeleteQuizAudioTask(q) {
                                    @Override
                                    public void onPostExecute(Object result) {
                                        super.onPostExecute(result);
                                        // The pages are made again, so the quiz shows without its
                                        // play button.
                                        refresh(false);
                                    }
                                }.execute();
                            }
                        });
                break;
            }
        }
    }

    /**
     * After confirmation the quiz is deleted on the server; once the server confirms, it leaves
     * DataCache.quizList, the neighbouring quiz is kept to be shown and the list is reloaded.
     */
    private void deleteQuiz() {
        final Quiz q = quiz;
        Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.DELETE), ApplicationContext.getResString(R.string.QUESTION_DELETE),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new DeleteQuizTask(QuizDetailActivity.this, new RefreshHandler() {
                            @Override
                            public void refresh(Object... data) {
                                Integer index = DataCache.getIndexInQuiz(q.getID());
                                DataCache.quizList.remove(q);
                                if (index != null && DataCache.quizList.size() > 0) {
                                    initQuizId = DataCache.quizList.get(Math.min(index, DataCache.quizList.size() - 1)).getID();
                                }
                                QuizDetailActivity.this.refresh();
                            }
                        }, event, q.getID()).execute();
                    }
                });
    }

    private void showJustForYouDialog() {
        final Quiz q = quiz;
        String alertMsg = "";
        if (q.getPoints() < 0) {
            alertMsg += "Pay " + Math.abs(q.getPoints());
        } else {
            alertMsg += "Earn " + Math.abs(q.getPoints());
        }
        alertMsg += "x CybPoints and keep in the event if you like it.";
        Alert.showSelectAlert(this, ApplicationContext.getResString(R.string.NOTIFICATION), alertMsg, ApplicationContext.getResString(R.string.IGNORE),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        deleteQuiz();
                    }
                }, ApplicationContext.getResString(R.string.I_LIKE_IT), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The task calls refresh() when done, which reloads the list.
                        new LikeQuizTask(QuizDetailActivity.this, q).execute();
                    }
                });
    }

    /**
     * Request code 5 is the edit form: on success the list is reloaded to show the change.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK && requestCode == 5) {
            refresh();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        showQuiz();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
