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
 * Sets a new gesture password: the user draws it (at least Utils.MIN_POINT_COUNT dots), then the
 * same once more. Then it is stored and the host activity's OnInteractionListener hears success().
 * A second drawing that differs is rejected and may be drawn again; reset() starts over.
 */
public class CreateGestureLockFragment extends Fragment implements GestureLockView.OnPatternListener {

    private OnInteractionListener mListener;
    private TextView mMessageView;
    private GestureLockView mLockView;
    private List<Integer> mFirstPattern;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnInteractionListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lock_fragment_gesture, container, false);
        mMessageView = rootView.findViewById(R.id.lock_message);
        mLockView = rootView.findViewById(R.id.lock_pattern_view);
        mLockView.setOnPatternListener(this);
        showMessage(getString(R.string.lock_draw_pattern), false);
        return rootView;
    }

    /**
     * Forgets the first drawing, so the next one is a first drawing again.
     */
    public void reset() {
        mFirstPattern = null;
        mLockView.clearPattern();
        showMessage(getString(R.string.lock_draw_pattern), false);
    }

    @Override
    public void onPatternDetected(List<Integer> pattern) {
        if (mFirstPattern == null) {
            if (pattern.size() < Utils.MIN_POINT_COUNT) {
                mLockView.showError();
                showMessage(getString(R.string.lock_pattern_too_short, Utils.MIN_POINT_COUNT), true);
            } else {
                mFirstPattern = pattern;
                mLockView.clearPattern();
                showMessage(getString(R.string.lock_draw_pattern_again), false);
            }
        } else if (mFirstPattern.equals(pattern)) {
            Utils.saveGesturePassword(getContext(), pattern);
            mListener.success();
        } else {
            mLockView.showError();
            showMessage(getString(R.string.lock_pattern_not_same), true);
        }
    }

    private void showMessage(String message, boolean error) {
        mMessageView.setText(message);
        mMessageView.setTextColor(ContextCompat.getColor(getContext(), error ? R.color.lock_dot_error : R.color.lock_text_hint));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnInteractionListener {
        /**
         * The new password is stored.
         */
        void success();
    }
}
