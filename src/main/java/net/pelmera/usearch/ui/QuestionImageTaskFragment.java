/*
 * Runs one background image fetch for a URL tied to a session, and reports the start, result or
 * cancellation to every callback found in the host activity and its fragments. newInstance stores
 * the session's path, title and time plus the URL in the arguments, and onCreate rebuilds the
 * session, marks the fragment retained and starts the task at once. Because the instance is
 * retained, the task and its result outlive activity recreation, while onAttach rebuilds the
 * callback list for each new activity and onDetach clears it. The other lifecycle overrides only
 * log.
 */
package net.pelmera.usearch.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.pelmera.usearch.camera2.ics.app.PlaceholderManager;
import net.pelmera.usearch.util.QuestionImageFetcher;

public class QuestionImageTaskFragment extends Fragment {
    public static final String TAG = "QuestionImageTaskFragment";

    /**
     * Callback interface through which the fragment will report the
     * task's progress and results back to the Activity and its fragments.
     */
    public interface QuestionImageTaskCallbacks {
        void onPreExecute(PlaceholderManager.Session session);
        void onPostExecute(PlaceholderManager.Session session, Object result, Exception error);
        void onCancelled(PlaceholderManager.Session session, Object result, Exception error);
    }

    /**
     * Rebuilt on each attach and null between onDetach and the next onAttach; task events that
     * arrive while it is null are dropped.
     */
    private List<QuestionImageTaskCallbacks> mCallbacks;
    private QuestionImageTask mTask;
    /**
     * Written on the worker thread in doInBackground and read on the main thread when the task
     * finishes or is cancelled.
     */
    private Object mResult;
    PlaceholderManager.Session mSession;
    private String mUrl;
    private QuestionImageFetcher mImageFetcher;

    /**
     * The session must not be null, because its fields are read straight into the Bundle below.
     */
    public static QuestionImageTaskFragment newInstance(PlaceholderManager.Session session, String url) {
        Log.e(TAG, TAG + ".newInstance(): " +
                "session.getPath() => " + (session == null ? "(null)" : session.getPath()) + ", " +
                "session.getTitle() => " + (session == null ? "(null)" : session.getTitle()) + ", " +
                "session.getTime() => " + (session == null ? "(null)" : (new Date(session.getTime()))) + ", " +
                "url => " + url);

        QuestionImageTaskFragment frag = new QuestionImageTaskFragment();

        Bundle args = new Bundle();
        args.putString("path", session.getPath());
        args.putString("title", session.getTitle());
        args.putLong("time", session.getTime());
        args.putString("url", url);

        frag.setArguments(args);

        return frag;
    }

    /**
     * Valid only after onCreate has made the task; it returns AsyncTask's answer, which is false
     * if the task has already finished or was already cancelled.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mTask.cancel(mayInterruptIfRunning);
    }

    /**
     * Adds each managed fragment that implements the callback interface; a null entry fails the
     * instanceof test.
     */
    private void setQuestionImageTaskCallbacks(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        
        for (int i = 0; i < fragments.size(); ++ i) {
            Fragment fragment = fragments.get(i);
            
            if (fragment instanceof QuestionImageTaskCallbacks)
                mCallbacks.add((QuestionImageTaskCallbacks)fragment);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.e(TAG, TAG + ".onAttach(): getActivity() => " + (getActivity() == null ? "(null)" : "getActivity()"));

        // Verify that the host activity implements the callback interface
        mCallbacks = new ArrayList<QuestionImageTaskCallbacks>();

        if (activity instanceof QuestionImageTaskCallbacks)
            mCallbacks.add((QuestionImageTaskCallbacks)activity);

        // The host must be a FragmentActivity, or the cast throws.
        setQuestionImageTaskCallbacks(((FragmentActivity)activity).getSupportFragmentManager());

        if (mCallbacks.isEmpty()) {
            // Neither the activity nor any of its fragments implements the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement QuestionImageTaskCallbacks " +
                    "or contain a fragment that does");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG, TAG + ".onCreate(): getActivity() => " + (getActivity() == null ? "(null)" : "getActivity()"));

        // A retained fragment is not recreated on a configuration change, so onCreate runs once
        // per instance and the fetch is not restarted.
        setRetainInstance(true);

        String path = getArguments().getString("path");
        String title = getArguments().getString("title");
        long time = getArguments().getLong("time");

        // The session is rebuilt from the three stored values, so it is a new object and not the
        // one passed to newInstance.
        mSession = new PlaceholderManager.Session(title, path, time);
        mUrl = getArguments().getString("url");

        Log.e(TAG, TAG + ".onCreate(): " +
                "mSession.getPath() => " + (mSession == null ? "(null)" : mSession.getPath()) + ", " +
                "mSession.getTitle() => " + (mSession == null ? "(null)" : mSession.getTitle()) + ", " +
                "mSession.getTime() => " + (mSession == null ? "(null)" : (new Date(mSession.getTime()))) + ", " +
                "mUrl => " + mUrl);
        
        mImageFetcher = new QuestionImageFetcher(getActivity(), Integer.MAX_VALUE);
        mTask = new QuestionImageTask();
        // onAttach runs before onCreate, so the callback list is already filled when onPreExecute
        // fires inside execute().
        mTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        Log.e(TAG, TAG + ".onCreateView(): getActivity() => " + (getActivity() == null ? "(null)" : "getActivity()"));

        // The base Fragment returns no view here, so this fragment has no UI of its own.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.e(TAG, TAG + ".onActivityCreated(): getActivity() => " + (getActivity() == null ? "(null)" : "getActivity()"));
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.e(TAG, TAG + ".onStart(): getActivity() => " + (getActivity() == null ? "(null)" : "getActivity()"));
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e(TAG, TAG + ".onResume(): getActivity() => " + (getActivity() == null ? "(null)" : "getActivity()"));
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.e(TAG, TAG + ".onPause(): getActivity() => " + (getActivity() == null ? "(null)" : "getActivity()"));
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.e(TAG, TAG + ".onStop(): getActivity() => " + (getActivity() == null ? "(null)" : "getActivity()"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.e(TAG, TAG + ".onDestroyView(): getActivity() => " + (getActivity() == null ? "(null)" : "getActivity()"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e(TAG, TAG + ".onDestroy(): getActivity() => " + (getActivity() == null ? "(null)" : "getActivity()"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the references to the old activity and its fragments; until the next attach, the
        // task's callbacks find null and return early.
        mCallbacks = null;

        Log.e(TAG, TAG + ".onDetach(): getActivity() => " + (getActivity() == null ? "(null)" : "getActivity()"));
    }

    /**
     * The fetched object goes into mResult and not into the return value; the task returns only
     * the fetcher's error.
     */
    private class QuestionImageTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            // Runs on the worker thread; the error is read from the fetcher after the fetch
            // returns.
            mResult = mImageFetcher.fetchRawImage(mUrl);
            
            return mImageFetcher.getError();
        }

        @Override
        protected void onPreExecute() {
            if (mCallbacks == null)
                return;
            
            for (int i = 0; i < mCallbacks.size(); ++ i) {
                QuestionImageTaskCallbacks c = mCallbacks.get(i);
                
                c.onPreExecute(mSession);
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            // If the fragment is detached when the task ends, the outcome is not delivered, and
            // nothing in this class delivers it later.
            if (mCallbacks == null)
                return;

            for (int i = 0; i < mCallbacks.size(); ++ i) {
                QuestionImageTaskCallbacks c = mCallbacks.get(i);
                
                c.onPostExecute(mSession, mResult, error);
            }
        }

        /**
         * AsyncTask calls this in place of onPostExecute after cancel; mResult is whatever the
         * fetch had stored, or null if it had not returned yet.
         */
        @Override
        protected void onCancelled(Exception error) {
            if (mCallbacks == null)
                return;

            for (int i = 0; i < mCallbacks.size(); ++ i) {
                QuestionImageTaskCallbacks c = mCallbacks.get(i);
                
                c.onCancelled(mSession, mResult, error);
            }
        }
    }
}
