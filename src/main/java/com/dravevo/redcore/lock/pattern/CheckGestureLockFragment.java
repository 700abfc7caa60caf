/*
 * Checks each pattern the GestureLockView reports against the stored hash through
 * Utils.checkGesturePassword and counts misses in a field of this instance. A match tells the host
 * at once. A miss turns the message red and shows how many tries are left. The miss that reaches
 * MAX_ERROR_COUNT disables the view before telling the host.
 */
package com.dravevo.redcore.lock.pattern;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtaren.enterplorer.R;

import java.util.List;

/**
 * Asks for the stored gesture password. The host activity implements InteractionListener: it
 * hears success() once a drawn pattern matches, and excessive() after MAX_ERROR_COUNT wrong ones.
 */
public class CheckGestureLockFragment extends Fragment implements GestureLockView.OnPatternListener {

    /**
     * This is also the base of the tries-left text: after the first miss it shows 5 - 1 = 4.
     */
    public static final int MAX_ERROR_COUNT = 5;

    private InteractionListener mListener;
    private TextView mMessageView;
    private GestureLockView mLockView;
    /**
     * Only a field, so a newly created fragment starts counting from zero.
     */
    private int mErrorCount;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement InteractionListener fails here with a ClassCastException.
        mListener = (InteractionListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lock_fragment_gesture, container, false);
        mMessageView = rootView.findViewById(R.id.lock_message);
        mLockView = rootView.findViewById(R.id.lock_pattern_view);
        mMessageView.setText(R.string.lock_draw_pattern);
        mLockView.setOnPatternListener(this);
        return rootView;
    }

    @Override
    public void onPatternDetected(List<Integer> pattern) {
        if (Utils.checkGesturePassword(getContext(), pattern)) {
            mListener.success();
            return;
        }
        // Each miss lowers the count shown: after the third miss the message shows 5 - 3 = 2 tries
        // left, and the fifth miss takes the other branch instead.
        mErrorCount++;
        mLockView.showError();
        mMessageView.setTextColor(ContextCompat.getColor(getContext(), R.color.lock_dot_error));
        if (mErrorCount >= MAX_ERROR_COUNT) {
            // A disabled view ignores touches in onTouchEvent, so no further pattern is reported
            // after excessive().
            mLockView.setEnabled(false);
            mListener.excessive();
        } else {
            mMessageView.setText(getString(R.string.lock_pattern_wrong, MAX_ERROR_COUNT - mErrorCount));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer refers to the activity it has left.
        mListener = null;
    }

    public interface InteractionListener {
        /**
         * The drawn pattern is the stored one.
         */
        void success();

        /**
         * Too many wrong patterns.
         */
        void excessive();
    }
}
