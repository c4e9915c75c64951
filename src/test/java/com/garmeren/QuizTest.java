package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.garmeren.dao.DataCache;
import com.garmeren.dao.QuizDao;
import com.garmeren.model.Quiz;
import com.garmeren.view.AddChatFormActivity;
import com.garmeren.view.AddQuizFormActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.QuizDetailActivity;
import com.garmeren.view.QuizFormActivity;
import com.garmeren.view.QuizListActivity;
import com.garmeren.view.adaptor.QuizPagerAdapter;
import com.garmeren.view.component.QuizPage;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

/** Quizzes and the rules they rest on. */
public class QuizTest extends ItemTestBase {
    /** Tom's phone; Tom teaches and made the first test event, since no quiz event exists before one. */
    private static final String TOM = "tom-phone";
    private int eventId;
    /** The voice note of Tom's quizzes, if any. */
    private String tomsAudio;

    @Test
    public void takingATestSendsTheAnswersTimesTheExamAndSubmits() {
        tomsEvent("11", "Capital of France", "Paris", "2+2", "4");
        final QuizListActivity list = openQuizzes();
        // nothing answered yet: the event screen offers to submit
        assertEquals(View.VISIBLE, summary.findViewById(R.id.submitBtn).getVisibility());
        assertEquals("0/2", text(list, R.id.titleView));
        click(list, R.id.startBtn);
        QuizDetailActivity detail = detail();
        assertEquals("1/2", text(detail, R.id.indexView));
        type(page(detail), R.id.textView, "Paris");
        swipe(detail);
        assertEquals("2/2", text(detail, R.id.indexView));
        page(detail).findViewById(R.id.btn5).performClick();
        back(detail, list);

        // one right answer of two; in a test both answered cells are only marked as answered
        assertEquals("1/2", text(list, R.id.titleView));
        assertEquals(color(R.color.littleblue), cellColor(list, 0));
        assertEquals(color(R.color.littleblue), cellColor(list, 1));
        waitFor("the answers on the server", new Callable<Boolean>() {
            public Boolean call() {
                List<Quiz> quizzes = serverQuizzes();
                return "Paris".equals(quizzes.get(0).getAnswer()) && "5".equals(quizzes.get(1).getAnswer());
            }
        });
        settle(1100);
        assertNotEquals("00:00", text(list, R.id.timerView));

        click(list, R.id.submitBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the list to close after the submit", new Callable<Boolean>() {
            public Boolean call() {
                return list.isFinishing();
            }
        });

        // opened again once the event screen has reloaded its quizzes, the list shows the
        // answers the service keeps
        close(list);
        resume(summary);
        waitFor("the answers in the event's quizzes", new Callable<Boolean>() {
            public Boolean call() {
                return find(DataCache.quizList, "2+2") != null && "5".equals(find(DataCache.quizList, "2+2").getAnswer());
            }
        });
        QuizListActivity again = startAgain(null);
        assertEquals("1/2", text(again, R.id.titleView));
        assertEquals(color(R.color.littleblue), cellColor(again, 0));
        assertEquals(color(R.color.littleblue), cellColor(again, 1));
    }

    @Test
    public void addingAQuizQueuesItAndSendsItWithItsRecording() {
        tomsAudio = "http://files.photo-host.example/file/0/tom-3.aac";
        tomsEvent("11", "Capital of France", "Paris", "2+2", "4");
        QuizListActivity list = openQuizzes();
        click(list, R.id.addBtn);
        AddQuizFormActivity form = next(AddQuizFormActivity.class);
        // the first quiz is the template: a titled text question with a voice note
        type(form, R.id.titleView, "Capital of Spain");
        type(form, R.id.answerKeyView, "Madrid");
        click(form, R.id.recordBtn);
        record(SOUND);
        assertEquals(View.VISIBLE, form.findViewById(R.id.playBtn).getVisibility());
        click(form, R.id.doneBtn);
        returnResult(list, form);
        assertTrue(list.isFinishing());

        waitFor("the queued quiz on the server", new Callable<Boolean>() {
            public Boolean call() {
                return find(serverQuizzes(), "Capital of Spain") != null;
            }
        });
        final Quiz added = find(serverQuizzes(), "Capital of Spain");
        assertEquals("Madrid", added.getAnswerKey());
        assertTrue(added.getAudioUrl(), added.getAudioUrl().startsWith("http://files.photo-host.example/file/" + eventId + "/"));
        waitFor("the recording on the file host", new Callable<Boolean>() {
            public Boolean call() {
                return java.util.Arrays.equals(SOUND, hosted(added.getAudioUrl()));
            }
        });
    }

    @Test
    public void ownQuizIsPagedEditedAndDeletedOthersAreNot() {
        tomsEvent("11", "Capital of France", "Paris", "2+2", "4");
        QuizListActivity list = openQuizzes();
        click(list, R.id.addBtn);
        AddQuizFormActivity form = next(AddQuizFormActivity.class);
        type(form, R.id.titleView, "Capital of Spain");
        type(form, R.id.answerKeyView, "Madrid");
        click(form, R.id.doneBtn);
        returnResult(list, form);
        waitFor("the new quiz on the server", new Callable<Boolean>() {
            public Boolean call() {
                return find(serverQuizzes(), "Capital of Spain") != null;
            }
        });
        close(list);
        list = startAgain("Capital of Spain");
        assertEquals(3, ((GridView) list.findViewById(R.id.gridView)).getAdapter().getCount());
        tapCell(list, 0);
        final QuizDetailActivity detail = detail();
        assertEquals("1/3", text(detail, R.id.indexView));
        assertEquals("Capital of Spain", title(page(detail)));
        swipe(detail);
        assertEquals(View.GONE, detail.findViewById(R.id.operaBtn).getVisibility());
        swipeBack(detail);

        click(detail, R.id.operaBtn);
        menu(app.getString(R.string.EDIT));
        final QuizFormActivity edit = next(QuizFormActivity.class);
        type(edit, R.id.titleView, "Capital of Portugal");
        type(edit, R.id.answerKeyView, "Lisbon");
        click(edit, R.id.doneBtn);
        waitFor("the form closed once its save ended", new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        returnResult(detail, edit);
        waitFor("the edited quiz in the detail", new Callable<Boolean>() {
            public Boolean call() {
                return "Capital of Portugal".equals(title(page(detail)));
            }
        });
        assertEquals("Lisbon", find(serverQuizzes(), "Capital of Portugal").getAnswerKey());

        click(detail, R.id.operaBtn);
        menu(app.getString(R.string.DELETE));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the quiz gone from the detail", new Callable<Boolean>() {
            public Boolean call() {
                return "1/2".equals(text(detail, R.id.indexView));
            }
        });
        assertNull(find(serverQuizzes(), "Capital of Portugal"));
    }

    @Test
    public void likingAJustForYouQuizKeepsItAndItsVoiceNote() {
        tomsEvent("11", "Capital of France", "Paris");
        String audio = "http://files.photo-host.example/file/" + eventId + "/bonus-2.aac";
        other(TOM, "action", "addQuiz", "id", "" + eventId, "title", "Bonus", "answerkey", "7", "audiourl", audio, "to", ME);
        QuizListActivity list = openQuizzes();
        tapCell(list, 0);
        final QuizDetailActivity detail = detail();
        assertEquals("Bonus", title(page(detail)));
        click(detail, R.id.jfyBtn);
        pressButton(app.getString(R.string.I_LIKE_IT));
        waitFor("the quiz kept", new Callable<Boolean>() {
            public Boolean call() {
                return detail.findViewById(R.id.jfyBtn).getVisibility() == View.GONE;
            }
        });
        Quiz kept = find(serverQuizzes(), "Bonus");
        assertTrue(kept.getFromID() > 0);
        assertEquals(audio, kept.getAudioUrl());
    }

    @Test
    public void studyOpensQuizzesInOrderGradesAtOnceAndCleansOnlyWrongAnswers() {
        tomsEvent("12", "Capital of France", "Paris", "2+2", "4");
        final QuizListActivity list = openQuizzes();
        tapCell(list, 1);
        assertNull("only the first unanswered quiz opens", shadowOf(app).peekNextStartedActivity());
        tapCell(list, 0);
        QuizDetailActivity detail = detail();
        type(page(detail), R.id.textView, "Paris");
        assertEquals(app.getString(R.string.ANSWER_RIGHT), result(page(detail)));
        swipe(detail);
        page(detail).findViewById(R.id.btn5).performClick();
        idle();
        assertEquals(app.getString(R.string.ANSWER_WRONG), result(page(detail)));
        back(detail, list);
        assertEquals(color(R.color.green), cellColor(list, 0));
        assertEquals(color(R.color.red), cellColor(list, 1));
        waitFor("the answers on the server", new Callable<Boolean>() {
            public Boolean call() {
                return "5".equals(serverQuizzes().get(1).getAnswer());
            }
        });

        click(list, R.id.quitBtn);
        menu("Clean wrong answers");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the list to close", new Callable<Boolean>() {
            public Boolean call() {
                return list.isFinishing();
            }
        });
        List<Quiz> kept = serverQuizzes();
        assertEquals("Paris", kept.get(0).getAnswer());
        assertNull(kept.get(1).getAnswer());
    }

    @Test
    public void singleChoiceQuizzesOfAPlainQuizEventShowTheirPickAndKeyAtOnce() {
        MainActivity main = signUp(ME, "Ann", "Lee");
        // on her tablet Ann makes a quiz event and answers one of its quizzes
        String tablet = "ann-tablet";
        other(tablet, "action", "SignIn", "email", ME, "password", "secret");
        eventId = Integer.parseInt(other(tablet, "action", "addEvent", "title", "Math test", "startup", "5", "weekendflag", "11").optString("id"));
        other(tablet, "action", "addQuiz", "id", "" + eventId, "title", "Capital of France", "selection", "Rome;Paris;Oslo", "answerkey", "1");
        String norway = other(tablet, "action", "addQuiz", "id", "" + eventId, "title", "Capital of Norway", "selection",
                "Rome;Paris;Oslo", "answerkey", "2").optJSONObject("item").optString("ID");
        other(tablet, "action", "addAnswer", "id", "" + eventId, "tid", norway, "answer", "0", "correctanswer", "0");
        openMathTest(main);
        tapCell(catalogueQuizzes("Capital of Norway"), 1);
        QuizDetailActivity detail = detail();
        assertEquals("2/2", text(detail, R.id.indexView));
        assertEquals("Capital of France", title(page(detail)));
        assertEquals("border_grey border_green border_grey", borders(page(detail)));
        swipeBack(detail);
        assertEquals("Capital of Norway", title(page(detail)));
        assertEquals("border_orange border_grey border_green", borders(page(detail)));
    }

    @Test
    public void studysMultipleChoiceQuizOpensWithTheSavedPicks() {
        tomsEvent("12");
        MainActivity main = signUp(ME, "Ann", "Lee");
        String even = other(TOM, "action", "addQuiz", "id", "" + eventId, "title", "Even numbers", "type", "5",
                "selection", "2;4;9", "answerkey", "0;1").optJSONObject("item").optString("ID");
        // on her tablet Ann picked all three
        other("ann-tablet", "action", "SignIn", "email", ME, "password", "secret");
        other("ann-tablet", "action", "addAnswer", "id", "" + eventId, "tid", even, "answer", "0;1;2", "correctanswer", "0");
        openMathTest(main);
        tapCell(startAgain("Even numbers"), 0);
        QuizDetailActivity detail = detail();
        assertEquals(app.getString(R.string.ANSWER_WRONG), result(page(detail)));
        assertEquals("0;1;2", page(detail).getQuiz().getAnswer());
    }

    @Test
    public void aQuizFoundByAPostedMessageOpensAsTheEventsOwnDo() {
        otherSignsUp(TOM, "tom@mail.example", "Tom");
        String toms = other(TOM, "action", "addEvent", "title", "Geography", "startup", "5", "weekendflag", "11").optString("id");
        other(TOM, "action", "addQuiz", "id", toms, "title", "Capital of France", "answerkey", "Paris");
        summary = myCollection();
        click(summary, R.id.addBtn);
        menu(app.getString(R.string.ADD_MESSAGE));
        AddChatFormActivity post = next(AddChatFormActivity.class);
        type(post, R.id.subjectView, "France");
        click(post, R.id.doneBtn);
        returnResult(summary, post);
        // the message found the quiz
        tapCell(catalogueQuizzes("Capital of France"), 0);
        QuizDetailActivity detail = detail();
        assertEquals("Capital of France", title(page(detail)));
        // outside tests and studies a quiz shows its answer at once
        assertTrue(((TextView) page(detail).findViewById(R.id.correctView)).getText().toString().contains("Paris"));
    }

    // ------------------------------------------------------------------ steps

    /**
     * Tom made a test (startup 11) or study (12) event open to posts with these quizzes (title,
     * answer key; shown in this order) and invited Ann.
     */
    private void tomsEvent(String startup, String... titlesAndKeys) {
        otherSignsUp(TOM, "tom@mail.example", "Tom");
        eventId = Integer.parseInt(other(TOM, "action", "addEvent", "title", "Math test", "startup", startup,
                "postphotoflag", "0", "weekendflag", "11", "followers", ME).optString("id"));
        for (int i = titlesAndKeys.length - 2; i >= 0; i -= 2) {
            other(TOM, "action", "addQuiz", "id", "" + eventId, "title", titlesAndKeys[i], "answerkey", titlesAndKeys[i + 1],
                    "audiourl", tomsAudio != null ? tomsAudio : "");
        }
    }

    /** Ann signs up, opens Tom's event from the home grid and starts its quizzes. */
    private QuizListActivity openQuizzes() {
        MainActivity main = signUp(ME, "Ann", "Lee");
        openMathTest(main);
        return startAgain(null);
    }

    /** Opens the event "Math test" from the home grid. */
    private void openMathTest(MainActivity main) {
        View home = main.findViewById(R.id.tileListView);
        waitShown(home, "Math test");
        tap(home, "Math test");
        summary = next(EventSummaryActivity.class);
    }

    /** Starts the quizzes from the event screen, once it has loaded the quiz with this title (if any). */
    private QuizListActivity startAgain(final String title) {
        resume(summary);
        waitFor("the start button", new Callable<Boolean>() {
            public Boolean call() {
                return summary.findViewById(R.id.startBtn).getVisibility() == View.VISIBLE
                        && (title == null || find(DataCache.quizList, title) != null);
            }
        });
        click(summary, R.id.startBtn);
        return next(QuizListActivity.class);
    }

    private EventSummaryActivity summary;

    /** Opens the quiz list from the event screen's catalogue, once the screen has loaded this quiz. */
    private QuizListActivity catalogueQuizzes(final String title) {
        waitFor("the quiz " + title + " on the event screen", new Callable<Boolean>() {
            public Boolean call() {
                return find(DataCache.quizList, title) != null;
            }
        });
        click(summary, R.id.title);
        menu(app.getString(R.string.QUIZ));
        return next(QuizListActivity.class);
    }

    private List<Quiz> serverQuizzes() {
        return QuizDao.getInstance().getQuizList(true, eventId, "0", "200");
    }

    /** The quiz screen the list opened, once its pages are built. */
    private QuizDetailActivity detail() {
        final QuizDetailActivity detail = next(QuizDetailActivity.class);
        waitFor("the quiz pages", new Callable<Boolean>() {
            public Boolean call() {
                return page(detail) != null;
            }
        });
        return detail;
    }

    private QuizPage page(QuizDetailActivity detail) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pageContainer);
        return ((QuizPagerAdapter) pager.getAdapter()).getIndexView(pager.getCurrentItem());
    }

    private void swipeBack(QuizDetailActivity detail) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pageContainer);
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        idle();
    }

    private static String title(QuizPage page) {
        return ((TextView) page.findViewById(R.id.titleView)).getText().toString();
    }

    /** The borders of the options of the page's single-choice answer, by drawable name. */
    private String borders(QuizPage page) {
        ViewGroup options = (ViewGroup) page.findViewById(R.id.optionGroup);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < options.getChildCount(); i++) {
            b.append(' ').append(app.getResources().getResourceEntryName(shadowOf(options.getChildAt(i).getBackground()).getCreatedFromResId()));
        }
        return b.toString().trim();
    }

    private static String result(QuizPage page) {
        return ((TextView) page.findViewById(R.id.resultView)).getText().toString();
    }

    private static Quiz find(List<Quiz> quizzes, String title) {
        // the event screen publishes null while a reload of its quizzes fails
        if (quizzes == null) {
            return null;
        }
        for (Quiz q : quizzes) {
            if (title.equals(q.getTitle())) {
                return q;
            }
        }
        return null;
    }

    private void tapCell(QuizListActivity list, int position) {
        GridView grid = (GridView) list.findViewById(R.id.gridView);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    private void swipe(QuizDetailActivity detail) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pageContainer);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
    }

    private void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
        idle();
    }

    /** Back from a screen to the one below it. */
    private void back(android.app.Activity screen, android.app.Activity below) {
        click(screen, R.id.backBtn);
        close(screen);
        resume(below);
    }

    private int cellColor(QuizListActivity list, int position) {
        GridView grid = (GridView) list.findViewById(R.id.gridView);
        return ((ColorDrawable) grid.getAdapter().getView(position, null, grid).getBackground()).getColor();
    }

    private int color(int id) {
        return app.getColor(id);
    }
}
