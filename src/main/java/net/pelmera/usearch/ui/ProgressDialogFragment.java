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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.pelmera.usearch.R;

/**
 * Shows a progress layout with an optional title and message, and an optional Cancel button.
 * newInstance packs the arguments into a Bundle, which every lifecycle method reads back. When the
 * dialog is cancellable, onAttach collects listeners from the host activity and its fragments and
 * requires at least one. A Cancel click then notifies each of them. When it is not cancellable, no
 * listeners are collected and no button is added.
 */
public class ProgressDialogFragment extends DialogFragment {
    /**
     * Created only for cancellable dialogs and reset to null on detach. It stays null otherwise.
     */
    List<ProgressDialogListener> mListeners;

    public static final String TAG = "ProgressDialogFragment";

    /**
     * A null or empty title or message leaves that part out of the dialog.
     */
    public static ProgressDialogFragment newInstance(String title,
            String progressDialogText, boolean cancellable) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", progressDialogText);
        args.putBoolean("cancellable", cancellable);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Receives this fragment, so the listener can tell which dialog was cancelled.
     */
    public static interface ProgressDialogListener {
        public void onProgressDialogCancelClick(DialogFragment dialog);
    }

    /**
     * Adds every fragment in the manager that implements the listener, so one click can notify
     * several of them in list order.
     */
    private void setProgressDialogListeners(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();

        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);

            if (fragment instanceof ProgressDialogListener) {
                mListeners.add((ProgressDialogListener) fragment);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Requires the arguments set by newInstance.
        boolean cancellable = getArguments().getBoolean("cancellable");

        if (cancellable == true) {
            mListeners = new ArrayList<ProgressDialogListener>();

            if (activity instanceof ProgressDialogListener) {
                mListeners.add((ProgressDialogListener) activity);
            }

            // The cast requires the host to be a FragmentActivity.
            setProgressDialogListeners(((FragmentActivity) activity)
                    .getSupportFragmentManager());

            if (mListeners.isEmpty() == true) {
                // Neither the host activity nor any of its fragments
                // implements the callback interface
                throw new ClassCastException(activity.toString()
                        + " must implement ProgressDialogListener or contain a fragment that does");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        boolean cancellable = getArguments().getBoolean("cancellable");

        if (cancellable == true) {
            // Drops references to the old activity and fragments; the click handler checks for
            // this null.
            mListeners = null;
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String progressDialogText = getArguments().getString("message");
        boolean cancellable = getArguments().getBoolean("cancellable");
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // TextUtils.isEmpty is true for both null and "", so neither sets a title.
        if (TextUtils.isEmpty(title) == false) {
            builder.setTitle(title);
        }

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the dialog supplies the container.
        View contentView = layoutInflater.inflate(
                R.layout.progress_dialog_fragment, null);

        // text1 is made visible only when there is a message to show.
        if (TextUtils.isEmpty(progressDialogText) == false) {
            TextView text1 = (TextView) contentView.findViewById(R.id.text1);

            text1.setText(progressDialogText);
            text1.setVisibility(View.VISIBLE);
        }

        builder.setView(contentView);

        if (cancellable == true) {
            // An AlertDialog button dismisses the dialog after its click handler runs, so
            // listeners need not dismiss it.
            builder.setNegativeButton(R.string.progress_dialog_cancel_action,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (mListeners != null) {
                                for (int i = 0; i < mListeners.size(); i++) {
                                    final ProgressDialogListener l = mListeners
                                            .get(i);

                                    l.onProgressDialogCancelClick(ProgressDialogFragment.this);
                                }
                            } else {
                                // Reached only when Cancel is clicked while the fragment is
                                // detached.
                                Toast.makeText(getActivity(),
                                        "Listeners is null!",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
