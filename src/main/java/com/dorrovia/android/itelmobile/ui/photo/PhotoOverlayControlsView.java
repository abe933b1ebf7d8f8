/*
 * Draws the camera overlay controls: a help area with text, an image and stand configuration text,
 * a list of guide presets, and up/down buttons for moving the guide. The view moves nothing
 * itself. It reports taps and held presses to an OnGuidePositionChangedListener, and preset picks
 * to an OnGuidePresetChangedListener. A held button starts a GuideMovementRunnable posted on this
 * view's message queue, which re-posts itself for as long as the guideMovementRunnable field is
 * set; releasing the button, cancelling the touch or detaching the view clears that field. Only
 * the help-area visibility flag is saved with instance state, and it is restored only in portrait.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.section.PhotoSectionLayoutItem;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.UIUtils;

import java.util.List;

public class PhotoOverlayControlsView extends FrameLayout {

    private static final ItelLogger log = ItelLogger.getLogger();

    private static final String NAMESPACE = PhotoOverlayControlsView.class.getName();
    /**
     * Bundle key, prefixed with the class name to keep it distinct from other keys.
     */
    private static final String KEY_HELP_VIEWS_VISIBLE = NAMESPACE.concat(".HELP_VIEWS_VISIBLE");

    /**
     * Direction codes passed to GuideMovementRunnable. Any other value makes run() send no step,
     * but it still re-posts itself.
     */
    private static final int GUIDE_MOVEMENT_DIRECTION_UP = 1;
    private static final int GUIDE_MOVEMENT_DIRECTION_DOWN = 2;
    /**
     * Delays in milliseconds. A hold must last 300 ms before the first repeated step, and later
     * steps follow every 50 ms, so a hold of about 460 ms sends steps near 300, 350, 400 and 450
     * ms.
     */
    private static final int GUIDE_MOVEMENT_INTERVAL = 50;
    private static final int GUIDE_MOVEMENT_START_INTERVAL = 300;

    private ViewGroup helpViewsContainer;
    private TextView helpTextView;
    private ImageView helpImageView;
    private TextView standConfigTextView;
    private ListView guidePresetsListView;

    private ImageButton moveGuideUpButton;
    private ImageButton moveGuideDownButton;

    private OnGuidePositionChangedListener guidePositionChangedListener;
    private OnGuidePresetChangedListener guidePresetChangedListener;

    private boolean helpViewsVisible;
    private GuidePresetsAdapter guidePresetsAdapter;

    /**
     * Set while a hold is in progress and cleared when it stops. run() checks this field before
     * re-posting, so clearing it ends the chain.
     */
    private GuideMovementRunnable guideMovementRunnable;

    public PhotoOverlayControlsView(Context context) {
        super(context);
        init();
    }

    public PhotoOverlayControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Inflates into this FrameLayout, so the returned root is this view and the lookups below
        // search the inflated children.
        final View rootView = LayoutInflater.from(getContext()).inflate(R.layout.photo_overlay_controls_view, this);

        helpViewsContainer = (ViewGroup) rootView.findViewById(R.id.photo_overlay_view_help_views_container);
        helpTextView = (TextView) rootView.findViewById(R.id.photo_overlay_view_help_text);
        helpImageView = (ImageView) rootView.findViewById(R.id.photo_overlay_view_help_image);

        moveGuideUpButton = (ImageButton) rootView.findViewById(R.id.photo_overlay_view_up_button);
        moveGuideUpButton.setOnClickListener(moveGuideUpClickListener);
        // Runs alongside the click listener. ACTION_DOWN schedules repeated steps, and ACTION_UP
        // or ACTION_CANCEL stops them. Returning false leaves the event to the button's own
        // handling, so a plain tap still reaches moveGuideUpClickListener as a single step.
        moveGuideUpButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    log.d("Starting guide movement");
                    startContinuousGuideMovement(GUIDE_MOVEMENT_DIRECTION_UP);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    log.d("Stop guide movement");
                    stopContinuosGuideMovement();
                }

                return false;
            }
        });

        moveGuideDownButton = (ImageButton) rootView.findViewById(R.id.photo_overlay_view_down_button);
        moveGuideDownButton.setOnClickListener(moveGuideDownClickListener);
        // Same touch handling as the up button, but for the down direction.
        moveGuideDownButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    log.d("Starting guide movement");
                    startContinuousGuideMovement(GUIDE_MOVEMENT_DIRECTION_DOWN);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    log.d("Stop guide movement");
                    stopContinuosGuideMovement();
                }

                return false;
            }
        });

        standConfigTextView = (TextView) rootView.findViewById(R.id.photo_overlay_view_stand_config_text);
        guidePresetsListView = (ListView) rootView.findViewById(R.id.photo_overlay_view_presets_list);
        guidePresetsListView.setOnItemClickListener(guidePresetsItemClickListener);
    }

    private void startContinuousGuideMovement(final int direction) {
        // Stopping first keeps at most one chain pending, so a second press cannot double the step
        // rate.
        stopContinuosGuideMovement();
        guideMovementRunnable = new GuideMovementRunnable(direction);
        postDelayed(guideMovementRunnable, GUIDE_MOVEMENT_START_INTERVAL);
    }

    private void stopContinuosGuideMovement() {
        if (guideMovementRunnable != null) {
            // removeCallbacks drops a queued run. Nulling the field also stops a run that is
            // already executing from re-posting itself.
            removeCallbacks(guideMovementRunnable);
            guideMovementRunnable = null;
        }
    }

    /**
     * Lets the owner end a hold from outside, with the same effect as releasing the button.
     */
    public void cancelContinuosGuideMovement() {
        stopContinuosGuideMovement();
    }

    /**
     * Reports whether a hold-repeat chain is pending or running.
     */
    public boolean isContinuoslyMovingGuide() {
        return guideMovementRunnable != null;
    }

    private void notifyListenerGuideMovedUp() {
        if (guidePositionChangedListener != null) {
            guidePositionChangedListener.onGuideMovedUp();
        }
    }

    private void notifyListenerGuideMovedDown() {
        if (guidePositionChangedListener != null) {
            guidePositionChangedListener.onGuideMovedDown();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the repeat so no step callbacks stay queued after the view leaves the window.
        stopContinuosGuideMovement();
        super.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // super must still be called because View checks that it ran, but its returned state is
        // discarded. Only the help flag is saved, in a one-entry Bundle.
        super.onSaveInstanceState();

        log.d("PhotoOverlayGuideView: onSaveInstanceState");

        final Bundle savedInstanceState = new Bundle(1);
        savedInstanceState.putBoolean(KEY_HELP_VIEWS_VISIBLE, helpViewsVisible);

        return savedInstanceState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle savedInstanceState = (Bundle) state;

            // Casts the context to Activity, so the view must be created with an Activity context.
            // The saved flag is honoured only in portrait; in landscape the help area is always
            // hidden.
            if (UIUtils.getInterfaceOrientation((Activity) getContext()) == Configuration.ORIENTATION_PORTRAIT) {
                helpViewsVisible = savedInstanceState.getBoolean(KEY_HELP_VIEWS_VISIBLE, false);
            } else {
                helpViewsVisible = false;
            }

            setHelpViewsVisible(helpViewsVisible);
        }

        // super must still be called because View checks that it ran. It gets null because the
        // Bundle is not the AbsSavedState type that View accepts.
        super.onRestoreInstanceState(null);

        log.d("PhotoOverlayGuideView: onRestoreInstanceState");
    }

    public void setHelpViewsVisible(final boolean helpViewsVisible) {
        this.helpViewsVisible = helpViewsVisible;
        if (this.helpViewsVisible) {
            helpViewsContainer.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the help area's space in the layout while it is
            // hidden.
            helpViewsContainer.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isHelpViewsVisible() {
        return this.helpViewsVisible;
    }

    public void toggleHelpViewsVisibility() {
        setHelpViewsVisible(!isHelpViewsVisible());
    }

    public void setOnGuidePositionChangedListener(final OnGuidePositionChangedListener listener) {
        this.guidePositionChangedListener = listener;
    }

    public void setOnGuidePresetChangedListener(final OnGuidePresetChangedListener listener) {
        this.guidePresetChangedListener = listener;
    }

    public void setHelpText(final String helpText) {
        helpTextView.setText(helpText);

        // Null and empty text both hide the view with GONE, so it takes no space in the help area.
        if (!TextUtils.isEmpty(helpText)) {
            helpTextView.setVisibility(View.VISIBLE);
        } else {
            helpTextView.setVisibility(View.GONE);
        }
    }

    public void setHelpImageBitmap(final Bitmap helpImageBmp) {
        helpImageView.setImageBitmap(helpImageBmp);

        // A null bitmap clears the image and removes the view from the layout.
        if (helpImageBmp != null) {
            helpImageView.setVisibility(View.VISIBLE);
        } else {
            helpImageView.setVisibility(View.GONE);
        }
    }

    public void setStandConfigText(final String standConfigText) {
        standConfigTextView.setText(standConfigText);

        if (!TextUtils.isEmpty(standConfigText)) {
            standConfigTextView.setVisibility(View.VISIBLE);
        } else {
            standConfigTextView.setVisibility(View.GONE);
        }
    }

    public void setGuidePresets(final List<PhotoSectionLayoutItem.PhotoGuidePreset> guidePresets) {
        if (guidePresets != null) {
            // Each call creates a fresh adapter that starts with no highlighted preset (position
            // -1), so the selection must be set again afterwards. Passing null hides the list.
            guidePresetsAdapter = new GuidePresetsAdapter(getContext(), guidePresets);
            guidePresetsListView.setAdapter(guidePresetsAdapter);
            guidePresetsListView.setVisibility(View.VISIBLE);
        } else {
            guidePresetsListView.setAdapter(null);
            guidePresetsListView.setVisibility(View.GONE);
        }
    }

    public void setGuideMovementAllowed(final boolean isGuideMovementAllowed) {
        if (isGuideMovementAllowed) {
            moveGuideUpButton.setVisibility(View.VISIBLE);
            moveGuideDownButton.setVisibility(View.VISIBLE);
        } else {
            moveGuideUpButton.setVisibility(View.GONE);
            moveGuideDownButton.setVisibility(View.GONE);
        }
    }

    public void setSelectedGuidePresetIndex(final int selectedjGuidePresetIndex) {
        // Has no effect until setGuidePresets has installed an adapter.
        if (guidePresetsAdapter != null) {
            guidePresetsAdapter.setSelectedGuidePresetPosition(selectedjGuidePresetIndex);
        }
    }

    private final OnClickListener moveGuideUpClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            notifyListenerGuideMovedUp();
        }
    };

    private final OnClickListener moveGuideDownClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            notifyListenerGuideMovedDown();
        }
    };

    private final AdapterView.OnItemClickListener guidePresetsItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int pos, final long id) {
            // pos is the index into the list passed to setGuidePresets. The row is highlighted
            // before the listener hears of the change.
            guidePresetsAdapter.setSelectedGuidePresetPosition(pos);

            if (guidePresetChangedListener != null) {
                guidePresetChangedListener.onGuidePresetChanged(pos);
            }
        }
    };

    private static class GuidePresetsAdapter extends BaseAdapter {

        private final Context context;
        private final List<PhotoSectionLayoutItem.PhotoGuidePreset> guidePresets;
        private int selectedGuidePresetPosition = -1;

        public GuidePresetsAdapter(final Context ctx, final List<PhotoSectionLayoutItem.PhotoGuidePreset> guidePresets) {
            this.context = ctx;
            this.guidePresets = guidePresets;
        }

        public void setSelectedGuidePresetPosition(final int selectedGuidePresetPosition) {
            // Skips notifyDataSetChanged when the position is unchanged, which avoids rebinding
            // every visible row.
            if (selectedGuidePresetPosition != this.selectedGuidePresetPosition) {
                this.selectedGuidePresetPosition = selectedGuidePresetPosition;
                notifyDataSetChanged();
            }

        }

        @Override
        public int getCount() {
            return guidePresets != null ? guidePresets.size() : 0;
        }

        @Override
        public Object getItem(final int i) {
            return guidePresets.get(i);
        }

        @Override
        public long getItemId(final int i) {
            return i;
        }

        @Override
        public View getView(final int pos, View convertView, final ViewGroup viewGroup) {
            // A new row is inflated and its text view looked up only once; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.photo_guide_preset_item_view, null);
                final ViewHolder vh = new ViewHolder();
                vh.presetNameTextView = (TextView) convertView.findViewById(R.id.photo_guide_preset_item_view_text);
                convertView.setTag(vh);
            }

            final PhotoSectionLayoutItem.PhotoGuidePreset guidePreset = guidePresets.get(pos);

            final ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.presetNameTextView.setText(guidePreset.getDisplayText());

            // Both branches set a background because a recycled row keeps whatever background its
            // previous position had.
            if (pos == selectedGuidePresetPosition) {
                vh.presetNameTextView.setBackgroundResource(R.drawable.photo_guide_preset_selected);
            } else {
                vh.presetNameTextView.setBackgroundResource(R.drawable.photo_guide_preset);
            }

            return convertView;
        }

        private static class ViewHolder {
            private TextView presetNameTextView;
        }
    }

    /**
     * Receives one callback per step, either from a tap or from each repeat while a button is
     * held.
     */
    public interface OnGuidePositionChangedListener {

        void onGuideMovedUp();

        void onGuideMovedDown();
    }

    public interface OnGuidePresetChangedListener {

        void onGuidePresetChanged(int newGuidePresetPos);
    }

    /**
     * Each run sends one step for its direction. It then re-posts the object held in the field,
     * which is itself while the chain is active, after GUIDE_MOVEMENT_INTERVAL.
     */
    private class GuideMovementRunnable implements Runnable {

        private final int direction;

        public GuideMovementRunnable(final int direction) {
            this.direction = direction;
        }

        @Override
        public void run() {
            if (direction == GUIDE_MOVEMENT_DIRECTION_UP) {
                notifyListenerGuideMovedUp();
            } else if (direction == GUIDE_MOVEMENT_DIRECTION_DOWN) {
                notifyListenerGuideMovedDown();
            }

            // A null field means the hold was stopped, possibly by the listener during this step
            // through cancelContinuosGuideMovement, so nothing is re-queued.
            if (guideMovementRunnable != null) {
                postDelayed(guideMovementRunnable, GUIDE_MOVEMENT_INTERVAL);
            }
        }
    }
}
