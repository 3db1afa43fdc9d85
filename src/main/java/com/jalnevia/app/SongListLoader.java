/*
 * Drives a paged list load on a background pool. loadPage and submitTask cancel any earlier
 * signal, disable the list and start a task tagged with a fresh requestId. A FIFO queue of cursor,
 * start and count triples feeds loadNext. The view fields must be assigned before either load
 * method runs, because both use them without null checks.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;

import org.json.JSONException;

public final class SongListLoader {
    public interface Loader { void run() throws IOException, JSONException; }
    public interface ResultListener { void onLoaded(int requestId,ArrayList rows); }

    /**
     * One queued page: the cursor to restore plus the start and count passed to loadPage.
     */
    public static final class PendingRequest {
        public final String cursor;
        public final int start, count;
        public PendingRequest(String cursor, int start, int count) { this.cursor=cursor; this.start=start; this.count=count; }
    }

    public final Activity activity;
    public final boolean binaryMime;
    public final ResultListener resultListener;
    public final AudioFileHelper audio;

    /**
     * Bound to the main looper so work posted through it runs on the UI thread.
     */
    public final Handler handler=new Handler(Looper.getMainLooper());
    public CancellationSignal cancelSignal;
    /**
     * Incremented once per submission and handed to the task, so each result can be tied to the
     * request that produced it.
     */
    public int requestId;
    public boolean loading;

    public String cursor="";
    /**
     * loadNext takes requests from the front with pop.
     */
    public final ArrayDeque<PendingRequest> pendingQueue=new ArrayDeque<>();

    public ArrayList<AudioFileHelper.RootEntry> items=new ArrayList<>();
    public ListView listView;
    public TextView statusText;
    public DetachAwareLayout adapter;
    public Button nextButton;
    /**
     * selectedPosition survives calls where nothing is selected; scrollOffset is the selected
     * child's top in pixels.
     */
    public int selectedPosition,scrollOffset;

    public SongListLoader(Activity activity,boolean binaryMime,ResultListener resultListener) {
        this.activity=activity;
        this.binaryMime=binaryMime;
        this.resultListener=resultListener;
        audio=new AudioFileHelper(activity);
    }

    public final Button createButton(String text,Runnable action) { Button b=new Button(activity);b.setText(text);b.setOnClickListener(new RunOnClickListener(0,action));return b; }
    /**
     * The previous signal is cancelled, but no new one is created here.
     */
    public final void submitTask(Loader load,Runnable done) {
        if(cancelSignal!=null)cancelSignal.cancel();
        listView.setEnabled(false);
        int id=++requestId;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new RecognitionTask(id,0,this,load,done));
    }

    /**
     * Returns false and changes nothing when the queue is empty; otherwise it restores the
     * request's cursor before loading, so the page is fetched from that position.
     */
    public final boolean loadNext() {
        if(pendingQueue.isEmpty())return false;

        PendingRequest req = pendingQueue.pop();
        cursor = req.cursor;
        loadPage(req.start, req.count);
        return true;
    }


    public final void loadPage(int start,int count) {
        // The Next button reflects whether more requests remain queued.
        nextButton.setEnabled(!pendingQueue.isEmpty());
        listView.setEnabled(false);
        TextSetter.setTextIfChanged(statusText, "正在读取列表…");
        // Cancelling and then replacing the signal means only the newest load holds a live signal.
        if(cancelSignal!=null)cancelSignal.cancel();
        cancelSignal=new CancellationSignal();
        int id=++requestId;
        // The cursor is copied to a local so the task gets the value at submission, even if the
        // field is reassigned later.
        String currentCursor = cursor;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new SearchRunnable(this,currentCursor,cancelSignal,id,start,count));
    }

    public final void saveScrollPosition() {
        if(listView == null)return;
        // A position of -1 (no selection) leaves the last saved position in place.
        int pos=listView.getSelectedItemPosition();
        if(pos >= 0) selectedPosition = pos;
        // Child indexes are relative to the first visible row: selected 12 with first visible 10
        // reads child 2. An off-screen row gives null, and the offset becomes 0.
        View v = listView.getChildAt(selectedPosition - listView.getFirstVisiblePosition());
        scrollOffset=v == null ? 0: v.getTop();
    }
}
