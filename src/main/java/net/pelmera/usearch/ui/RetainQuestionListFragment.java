/*
 * Keeps a list of questions in a retained fragment, so the list outlives configuration changes of
 * the host activity; callers set it, read it, count it or append to it.
 */
package net.pelmera.usearch.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.List;

import net.pelmera.usearch.Question;

public class RetainQuestionListFragment extends Fragment {
    /**
     * Null until setQuestions is called; the caller's list is kept by reference, so edits made on
     * either side are shared.
     */
    private List<Question> mQuestions;
    
    public static final String TAG = "RetainQuestionListFragment";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    public void setQuestions(List<Question> questions) {
        mQuestions = questions;
    }
    
    public List<Question> getQuestions() {
        return mQuestions;
    }
    
    public int getQuestionsSize() {
        return (mQuestions == null ? 0 : mQuestions.size());
    }
    
    /**
     * setQuestions must first have been given a mutable list, since this appends to that list in
     * place.
     */
    public void addQuestions(List<Question> questions) {
        mQuestions.addAll(questions);
    }
}
