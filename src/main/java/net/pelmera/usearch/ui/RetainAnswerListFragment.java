/*
 * Keeps a list of answers in a retained fragment, so the list outlives configuration changes of
 * the host activity; callers set it, read it, count it or append to it.
 */
package net.pelmera.usearch.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.List;

import net.pelmera.usearch.Answer;

public class RetainAnswerListFragment extends Fragment {
    /**
     * Null until setAnswers is called; the list is held by reference, so changes made by callers
     * show up here.
     */
    private List<Answer> mAnswers;
    
    public static final String TAG = "RetainAnswerListFragment";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    public void setAnswers(List<Answer> answers) {
        mAnswers = answers;
    }
    
    public List<Answer> getAnswers() {
        return mAnswers;
    }
    
    public int getAnswersSize() {
        return (mAnswers == null ? 0 : mAnswers.size());
    }
    
    /**
     * setAnswers must first have been given a mutable list, since this appends to that list in
     * place.
     */
    public void addAnswers(List<Answer> answers) {
        mAnswers.addAll(answers);
    }
}
