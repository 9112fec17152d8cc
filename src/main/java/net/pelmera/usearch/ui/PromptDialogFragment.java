/*
 * Builds an alert dialog from a title, message and two button labels, then passes each button
 * click, tagged with a prompt id, to every listener found when the fragment attaches. newInstance
 * packs the five values into the arguments Bundle, and onCreateDialog reads them back each time
 * the dialog is built. onAttach gathers the listeners from the host activity and from the
 * fragments in its support fragment manager, and throws if it finds none. onDetach clears the
 * list, so a click after detach shows a toast and calls no one.
 */
package net.pelmera.usearch.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PromptDialogFragment extends DialogFragment {
    /**
     * The prompt id lets one listener tell apart several prompts that use this same class.
     */
    public interface PromptDialogListener {
        public void onPromptDialogPositiveClick(byte promptId, DialogFragment dialog);
        public void onPromptDialogNegativeClick(byte promptId, DialogFragment dialog);
    }

    /**
     * Rebuilt on every attach, with the activity first and then fragments in manager order; it is
     * null between onDetach and the next onAttach.
     */
    List<PromptDialogListener> mListeners;
    
    private byte mPromptId;
    private String mTitle;
    private String mMessage;
    private String mPositiveTitle;
    private String mNegativeTitle;
    
    public static final String TAG = "PromptDialogFragment";
    
    /**
     * The values go into the arguments because the framework recreates fragments through the
     * no-argument constructor and gives back only the arguments; the keys must match those read in
     * onCreateDialog.
     */
    public static PromptDialogFragment newInstance(byte promptId,
            String title,
            String message,
            String positiveTitle,
            String negativeTitle) {
        PromptDialogFragment frag = new PromptDialogFragment();
        
        Bundle args = new Bundle();
        
        args.putByte("promptId",        promptId);
        args.putString("title",         title);
        args.putString("message",       message);
        args.putString("positiveTitle", positiveTitle);
        args.putString("negativeTitle", negativeTitle);
        frag.setArguments(args);
        
        return frag;
    }

    /**
     * Appends each managed fragment that implements the listener interface; a null entry fails the
     * instanceof test and is skipped.
     */
    private void setPromptDialogListeners(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        
        for (int i = 0; i < fragments.size(); ++ i) {
            Fragment fragment = fragments.get(i);
            
            if (fragment instanceof PromptDialogListener)
                mListeners.add((PromptDialogListener)fragment);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        mListeners = new ArrayList<PromptDialogListener>();
        
        if (activity instanceof PromptDialogListener)
            mListeners.add((PromptDialogListener)activity);

        // The cast requires the host to be a FragmentActivity, otherwise a ClassCastException is
        // thrown here.
        setPromptDialogListeners(((FragmentActivity)activity).getSupportFragmentManager());

        // Thrown only when both the activity check and the fragment scan found nothing.
        if (mListeners.isEmpty()) {
            // Neither the activity nor any of its fragments implements the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement PromptDialogListener "
                    + "or contain a fragment that does");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListeners = null;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mPromptId =             getArguments().getByte("promptId");
        mTitle =                getArguments().getString("title");
        mMessage =              getArguments().getString("message");
        mPositiveTitle =        getArguments().getString("positiveTitle");
        mNegativeTitle =        getArguments().getString("negativeTitle");
        
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A null or empty string leaves that part out; for example, a null negativeTitle gives a
        // dialog with only the positive button.
        if (!TextUtils.isEmpty(mTitle))
            builder.setTitle(mTitle);

        if (!TextUtils.isEmpty(mMessage))
            builder.setMessage(mMessage);

        if (!TextUtils.isEmpty(mPositiveTitle)) {
            builder.setPositiveButton(mPositiveTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The list is null only between onDetach and the next onAttach.
                    if (mListeners == null) {
                        Toast.makeText(getActivity(), "Listeners is null!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Every registered listener gets the same prompt id and this fragment, in
                        // list order.
                        for (int i = 0; i < mListeners.size(); ++ i) {
                            PromptDialogListener l = mListeners.get(i);

                            l.onPromptDialogPositiveClick(mPromptId, PromptDialogFragment.this);
                        }
                    }
                }
            });
        }

        if (!TextUtils.isEmpty(mNegativeTitle)) {
            builder.setNegativeButton(mNegativeTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Same null case as the positive button.
                    if (mListeners == null) {
                        Toast.makeText(getActivity(), "Listeners is null!", Toast.LENGTH_SHORT).show();
                    } else {
                        for (int i = 0; i < mListeners.size(); ++ i) {
                            PromptDialogListener l = mListeners.get(i);

                            l.onPromptDialogNegativeClick(mPromptId, PromptDialogFragment.this);
                        }
                    }
                }
            });
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
