package net.pelmera.usearch.ui;

import android.os.Bundle;

import net.pelmera.usearch.R;

/** The answers screen: hosts AnswersFragment, which reads the question from this activity's intent. */
public class AnswersActivity extends BaseActivity {

    private static final String TAG = "AnswersActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answers);
        // The layout holds AnswersFragment, and going through BaseActivity.setContentView wires
        // any swipe_refresh_layout in it.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
