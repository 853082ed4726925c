/*
 * Shows one Message as a list row, with swipe-to-reveal delete, an optional check box and a
 * collapsible extended section. createView looks up the views, wires the click, check, tap and
 * swipe handlers, and then calls setMessage to fill them. Because of that order, setMessage needs
 * createView to have run first, and setChecked needs a message to be set. The row's open state is
 * held in isOpen and in contentContainer's translation. setRevealed changes both, and it is called
 * from the delete buttons, the swipe handler and setMessage. User actions go to one
 * MessageListener, which can call getPosition to identify the row.
 */
package com.galravo.pelrano.UI.Messages;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.Message;
import com.galravo.pelrano.Model.MessageType;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.TimeUtils;

import activity.BaseFragment;

import logging.HtmlCompat;

import java.text.SimpleDateFormat;

public class MessageFragment extends BaseFragment {

    /**
     * Each callback gets the fragment itself. onDelete fires only after the close animation has
     * finished.
     */
    interface MessageListener {
        void onTap(MessageFragment parent);
        void onDelete(MessageFragment parent);
        void onLinkClick(MessageFragment parent);
        void onCheckChanged(MessageFragment parent);
    }

    /**
     * One instance is shared by every fragment, and the static block sets it to the app time zone
     * once. It is private and is used only in setMessage.
     */
    private final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    static {
        TIME_FORMAT.setTimeZone(TimeUtils.getAppTimeZone());
    }

    private MessageListener listener = null;
    private int position = 0;

    private ImageView iconView = null;
    private View statusIndicator = null;
    private TextView titleView = null;
    private TextView messageView = null;
    private TextView linkDescView = null;
    private TextView linkView = null;
    private ImageButton deleteButton = null;
    private Button submitDeleteButton = null;

    private boolean isOpen = false;
    private TextView timeLeftView = null;
    private TextView dateLeftView = null;
    private TextView timeBottomView = null;
    private TextView dateBottomView = null;
    private ViewGroup contentContainer = null;
    private ViewGroup dateContainerLeft = null;
    private ViewGroup dateContainerBottom = null;
    private ViewGroup extendedContent = null;
    private CheckBox checkBox = null;

    private boolean swipeEnabled = true;

    /**
     * Builds a new formatter on each call from the date pattern in the app config, using the same
     * app time zone as TIME_FORMAT.
     */
    private SimpleDateFormat createDateFormat() {
        SimpleDateFormat result = new SimpleDateFormat(getApp().getAppConfig().getDateFormat());
        result.setTimeZone(TimeUtils.getAppTimeZone());
        return result;
    }

    private Message message = null;

    private void toggleReveal(boolean animate, Runnable action) {
        setRevealed(!isOpen, animate, action);
    }

    /**
     * Opening slides the content right by 98% of the confirm button's width (a 200px button gives
     * 196px) and fades the button in; closing slides it back to 0. Without animation the action
     * runs at once; with animation it runs when the slide ends. isOpen and the button's
     * clickability change immediately in both cases, so a confirm tap is accepted only while the
     * row counts as open.
     */
    private void setRevealed(boolean reveal, boolean animate, Runnable action) {
        final float pos = reveal ? (submitDeleteButton.getWidth() * 0.98f) : 0;
        final float alpha = reveal ? 1 : 0;

        if (!animate) {
            contentContainer.setTranslationX(pos);
            submitDeleteButton.setAlpha(alpha);
            if (action != null) action.run();
        } else {
            contentContainer.animate()
                    .translationX(pos)
                    .withEndAction(action)
                    .start();

            submitDeleteButton.animate()
                    .alpha(alpha)
                    .start();
        }
        submitDeleteButton.setClickable(isOpen = reveal); // make clickable or not
    }

    private boolean extendedVisible = false;
    /**
     * The extended layout needs both the flag and message.isExtended(), and it moves the date to
     * the bottom. Otherwise the bottom date is made INVISIBLE rather than GONE, so it keeps its
     * space.
     */
    private void updateDateVisibility(boolean extendedVisible) {
        try {
            if (extendedVisible && message.isExtended()) {
                dateContainerBottom.setVisibility(View.VISIBLE);
                dateContainerLeft.setVisibility(View.GONE);
                extendedContent.setVisibility(View.VISIBLE);
            } else {
                dateContainerBottom.setVisibility(View.INVISIBLE);
                dateContainerLeft.setVisibility(View.VISIBLE);
                extendedContent.setVisibility(View.GONE);
            }
        } catch (final NullPointerException ignored) {
        }
    }

    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.message_fragment, container, false);

        contentContainer = (ViewGroup) rootView.findViewById(R.id.message_fragment_main);
        dateContainerLeft = (ViewGroup) rootView.findViewById(R.id.message_fragment_date_container_left);
        dateContainerBottom = (ViewGroup) rootView.findViewById(R.id.message_fragment_date_container_bottom);
        extendedContent = (ViewGroup) rootView.findViewById(R.id.message_fragment_extended_content);

        titleView = (TextView) rootView.findViewById(R.id.message_fragment_title);
        messageView = (TextView) rootView.findViewById(R.id.message_fragment_message);
        linkDescView = (TextView) rootView.findViewById(R.id.message_fragment_link_desc);
        linkView = (TextView) rootView.findViewById(R.id.message_fragment_link);
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onLinkClick(MessageFragment.this);
                }
            }
        });

        checkBox = (CheckBox) rootView.findViewById(R.id.message_fragment_check);
        // The check box only appears for selectable rows, and it is hidden with GONE so it takes
        // no space otherwise.
        checkBox.setVisibility(!isSelectable() ? View.GONE : View.VISIBLE);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean newState) {
                // The new state is written into the message through setChecked before the listener
                // is told.
                setChecked(newState);
                if(listener != null) {
                    listener.onCheckChanged(MessageFragment.this);
                }
            }
        });

        iconView = (ImageView) rootView.findViewById(R.id.message_fragment_icon);
        statusIndicator = rootView.findViewById(R.id.message_fragment_status_indicator);
        deleteButton = (ImageButton) rootView.findViewById(R.id.message_fragment_delete);
        submitDeleteButton = (Button) rootView.findViewById(R.id.message_fragment_btn_submit_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trash icon toggles the row between open and closed, with animation.
                toggleReveal(true, null);
            }
        });
        submitDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete is reported only after the close animation ends, so the row is at
                // rest when the listener acts.
                setRevealed(false, true, new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onDelete(MessageFragment.this);
                        }
                    }
                });
            }
        });
        // A tap is consumed only when a listener exists. Otherwise it falls through to the swipe
        // handling.
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if(listener != null) {
                    listener.onTap(MessageFragment.this);
                    return true;
                }
                return false;
            }
        });

        rootView.setOnTouchListener(new View.OnTouchListener() {
            float downX = 0, downY = 0;
            float startTranslation = 0, max_swipe = 0, threshold = 0;
            float startAlpha = 0;

            @Override
            public boolean onTouch(final View v, final MotionEvent rawEvent) {
                // A recognised tap consumes the event, including its ACTION_UP, so a tap never
                // triggers the snap logic. With swipe disabled, every other event is consumed but
                // ignored.
                if(gestureDetector.onTouchEvent(rawEvent)) return true;
                if (!swipeEnabled) return true;
                switch (rawEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = rawEvent.getRawX();
                        downY = rawEvent.getRawY();
                        startTranslation = contentContainer.getTranslationX();
                        startAlpha = submitDeleteButton.getAlpha();
                        // The limits are re-measured on each touch-down. For example, a 200px
                        // button and a 400px row give max_swipe 190 and threshold 40.
                        max_swipe = submitDeleteButton.getWidth() * 0.95f;
                        threshold = v.getWidth() * 0.10f;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float deltaY = rawEvent.getRawY() - downY;
                        float deltaX = rawEvent.getRawX() - downX;

                        // The row moves only when the horizontal distance times 1.5 exceeds the
                        // vertical one: dx 20 and dy 25 give 30 > 25, so it moves. Alpha rises by
                        // deltaX/max_swipe, so a 95px drag adds 0.5.
                        if (Math.abs(deltaX * 1.5f) > Math.abs(deltaY)) {
                            contentContainer.setTranslationX(startTranslation + deltaX);
                            submitDeleteButton.setAlpha(startAlpha + deltaX / max_swipe);
                        }
                        // Translation is clamped to the range from -threshold to max_swipe +
                        // threshold (-40 to 230 in the example), with alpha pinned at 0 or 1 at
                        // the two ends.
                        if (contentContainer.getTranslationX() < -threshold) {
                            contentContainer.setTranslationX(-threshold);
                            submitDeleteButton.setAlpha(0);
                        } else if (contentContainer.getTranslationX() > max_swipe + threshold) {
                            contentContainer.setTranslationX(max_swipe + threshold);
                            submitDeleteButton.setAlpha(1);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The row snaps open when dragged past half of max_swipe (95px in the
                        // example) and closed otherwise. Cancel is handled like up, so an
                        // interrupted drag still settles.
                        setRevealed(contentContainer.getTranslationX() > (max_swipe / 2f), true,
                                null);
                        break;

                    default:
                        // Other actions, such as additional pointers, are left unconsumed.
                        return false;
                }
                return true;
            }
        });

        // Keeps the status indicator and the confirm button as tall as the row. Returning false
        // cancels the current frame so that a pass with the corrected heights runs; drawing goes
        // ahead only once both heights already match. For example, if the row grows from 100 to
        // 120px, one frame is skipped and the next one draws. The listener stays registered and
        // checks on every pre-draw.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                boolean result = false;
                boolean statusUnchanged;
                ViewGroup.LayoutParams statusParams = statusIndicator.getLayoutParams();
                if(statusParams.height != rootView.getHeight()) {
                    statusParams.height = rootView.getHeight();
                    statusIndicator.setLayoutParams(statusParams);
                    statusIndicator.invalidate();
                    statusUnchanged = false;
                }
                else{
                    statusUnchanged = true;
                }

                ViewGroup.LayoutParams deleteBtnParams = submitDeleteButton.getLayoutParams();
                if(deleteBtnParams.height != rootView.getHeight()) {
                    deleteBtnParams.height = rootView.getHeight();
                    submitDeleteButton.setLayoutParams(deleteBtnParams);
                    submitDeleteButton.invalidate();
                }
                else{
                    // draw only when neither height had to be adjusted
                    result = statusUnchanged;
                }
                return result;
            }
        });

        timeLeftView = (TextView) rootView.findViewById(R.id.message_fragment_time_left);
        dateLeftView = (TextView) rootView.findViewById(R.id.message_fragment_date_left);
        timeBottomView = (TextView) rootView.findViewById(R.id.message_fragment_time_bottom);
        dateBottomView = (TextView) rootView.findViewById(R.id.message_fragment_date_bottom);

        // Fills the views with any message set before the view existed. A null message leaves the
        // texts empty.
        setMessage(message);

        return rootView;
    }

    public int getPosition() {
        return position;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        // Clears any open state left from a previous message, without animation. The target
        // position is 0, so the button width is not read.
        setRevealed(false, false, null);
        this.message = message;
        titleView.setText(message == null ? "" : message.getTitle());
        // Lets links inside the HTML message body respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(message == null ? "" : HtmlCompat.getImpl().toSpanned(message.getMessage(), 0));

        // A non-negative textResourceId picks the link description from TextBundleManager and
        // shows the link. Otherwise the link is made INVISIBLE and keeps its space.
        if(message!= null && message.getMessageType().textResourceId >= 0) {
            linkDescView.setText(TextBundleManager.getInstance().getText2(message.getMessageType().textResourceId));
            linkView.setVisibility(View.VISIBLE);
        }
        else{
            linkDescView.setText("");
            linkView.setVisibility(View.INVISIBLE);
        }

        if(message != null) {
            setChecked(message.isChecked());
            // Reapplies the stored selectable flag to the check box visibility.
            setSelectable(isSelectable());
        }

        if(iconView != null && message != null) {
            iconView.setImageResource(message.getGroup().iconResourceID);
            // This message type overrides the group icon that was just set.
            if(message.getMessageType() == MessageType.IGNITION_OFF_CHILD_ABANDONED){
                iconView.setImageResource(R.drawable.ico_message_ignition_off);
            }
            // Setup message status color:
            LayerDrawable layerDrawable = (LayerDrawable) statusIndicator.getBackground();
            // The indicator background must be a LayerDrawable with a GradientDrawable layer under
            // this id, or the casts throw.
            GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.bg_message_ico_background);
            gradientDrawable.setColor(message.getMessageType().getColor(getApp().getResources()));
        }
        // The left and bottom views get the same text, so switching between layouts needs no
        // reformatting.
        timeLeftView.setText(message != null && message.getDateTime() != null ? TIME_FORMAT.format(message.getDateTime()) : "");
        timeBottomView.setText(timeLeftView.getText());
        dateLeftView.setText(message != null && message.getDateTime() != null ? createDateFormat().format(message.getDateTime()) : "");
        dateBottomView.setText(dateLeftView.getText());
        // Uses the last flag passed to setExtendedVisible. That setter only stores the flag, so a
        // change shows on the next setMessage.
        updateDateVisibility(extendedVisible);
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * The position is kept so the listener can identify the row through getPosition.
     */
    public void setListener(MessageListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    private boolean selectable = false;

    /**
     * Can be called before createView. In that case the stored flag is applied when the check box
     * is created.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        if(checkBox != null){
            checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Writes into the message, so a message must be set first. The check box is then updated to
     * match.
     */
    public void setChecked(boolean newState) {
        message.setChecked(newState);
        if(checkBox != null){
            checkBox.setChecked(newState);
        }
    }

    private GestureDetectorCompat gestureDetector = null;

    /**
     * With swipe disabled, taps still reach the gesture detector but drags are ignored.
     */
    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void setExtendedVisible(boolean extendedVisible) {
        this.extendedVisible = extendedVisible;
    }
}
