/*
 * Shows an app-styled dialog whose content and behavior live in a Builder that outlives view
 * binding. Builder setters record title, message, icon, checkbox, buttons and listeners, and
 * create hands that Builder to the private constructor. On first show, onCreate dims the window,
 * inflates the layout and calls bindViews. bindViews finds each view and replays the Builder's
 * state through the same public setters a caller can use later. Each setter writes the Builder
 * first and touches views only once they are bound, so calls made before show are stored and
 * applied in onCreate. applyType then fills still-empty parts from the dialog type, and onClick
 * forwards button taps to the stored listener as DialogInterface button codes.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelephone.car_obd.R;

import logging.LogFormatUtils;
import logging.LogWriter;

import java.util.logging.Level;

/**
 * The view fields below stay null until bindViews runs, which is why every setter checks them
 * before touching anything.
 */
public class CustomDialog extends Dialog implements android.content.DialogInterface, android.view.View.OnClickListener{
    private TextView titleView;
    private ImageView topImageView; // view of icon & title
    private FrameLayout customViewContainer;
    private TextView checkboxTextView;
    private CheckBox checkBox;
    private View checkboxContainer;
    private TextView messageView;
    private ImageView iconView;
    private ScrollView bodyScrollView;
    private View buttonBar;
    private Button negativeButton;
    private Button neutralButton;
    private Button positiveButton;
    private ProgressBar progressBar;
    private TextView progressTextView;
    private TextView progressPercentView;
    private Context context = null;
    /**
     * Single store of dialog state: setters write here before updating views, and bindViews reads
     * it back to fill the freshly inflated layout.
     */
    private Builder builder = null;
    private final DisplayMetrics metrics;
    /**
     * Share of screen width that resizeScrollingBody uses to estimate wrapping; a 1080 px wide
     * screen gives 896.4 px before the message padding is subtracted.
     */
    private final float widthRatio = 0.83f;
    /**
     * Share of screen height used as the cap on body height before the body becomes a fixed-height
     * scroll area; 1920 px tall gives 1190.4 px.
     */
    private final float heightRatio = 0.62f;
    private final float scaleFactor = 1.5f;
    /**
     * Static, so a change applies to every dialog bound afterwards, not to one instance; bindViews
     * reads it when choosing which button view each field holds.
     */
    private static boolean compactButtons = true;

    public static class Builder{
        /**
         * Resource ids default to -1, and the getters use a resource only when its id is positive,
         * so 0 or -1 means fall back to the direct value.
         */
        private int titleResId = -1, iconResId = -1, negativeButtonResId = -1, neutralButtonResId = -1, positiveButtonResId = -1;
        private int checkboxTextResId = -1;
        private int messageResId = -1, spareResId = -1;
        /**
         * The message defaults to empty text, which setMessage treats as absent and hides, while
         * the title defaults to null.
         */
        private CharSequence title = null, message = "";
        private CharSequence positiveButtonText = null, neutralButtonText = null, negativeButtonText = null;
        /**
         * Defaults to NDEF, for which applyType adds nothing.
         */
        private DialogType type = DialogType.NDEF;
        private Drawable icon = null;
        private OnClickListener clickListener;
        private OnCancelListener cancelListener;
        private boolean cancelable = true;
        private View customView = null;
        private String progressFormat = "%d/%d", percentFormat = "%d%%";
        private CharSequence checkboxText = null;
        private CompoundButton.OnCheckedChangeListener checkedChangeListener = null;
        /**
         * Tri-state: null hides the checkbox row in setCheckboxChecked, while true or false shows
         * the row with that state.
         */
        private Boolean checked = null;
        /**
         * When set, setContentView inflates the layout through this inflater instead of the
         * window's own.
         */
        private LayoutInflater inflater = null;
        private boolean spareFlag = true;

        /**
         * A positive iconResId wins over the stored drawable, but only when a context is given;
         * with a null context the direct value comes back even if a resource id is set. The text
         * getters below follow the same rule.
         */
        public Drawable getIcon(Context context){
            if(context != null && iconResId > 0){
                return context.getResources().getDrawable(iconResId);
            }
            else{
                return icon;
            }
        }

        public CharSequence getCheckboxText(Context context){
            if(context != null && checkboxTextResId > 0){
                return context.getString(checkboxTextResId);
            }
            else{
                return checkboxText;
            }
        }

        public CharSequence getNegativeButtonText(Context context){
            if(context != null && negativeButtonResId > 0){
                return context.getString(negativeButtonResId);
            }
            else{
                return negativeButtonText;
            }
        }

        public CharSequence getNeutralButtonText(Context context){
            if(context != null && neutralButtonResId > 0){
                return context.getString(neutralButtonResId);
            }
            else{
                return neutralButtonText;
            }
        }

        public CharSequence getPositiveButtonText(Context context){
            if(context != null && positiveButtonResId > 0){
                return context.getString(positiveButtonResId);
            }
            else{
                return positiveButtonText;
            }
        }

        public CharSequence getTitle(Context context){
            if(context != null && titleResId > 0){
                return context.getString(titleResId);
            }
            else{
                return title;
            }
        }

        public CharSequence getMessage(Context context){
            if(context != null && messageResId > 0){
                return context.getString(messageResId);
            }
            else{
                return message;
            }
        }


        public Builder setCustomView(View view){
            customView = view;
            return this;
        }

        /**
         * Each call makes a new dialog that holds this same Builder, so setter calls on one dialog
         * also change what another dialog built from it would bind.
         */
        public CustomDialog create(Context context){
            return new CustomDialog(context, this);
        }

        public Builder setMessageResId(int messageResId){
            this.messageResId = messageResId;
            return this;
        }

        public Builder setMessage(CharSequence message){
            this.message = message;
            return this;
        }

        public Builder setCancelListener(OnCancelListener listener){
            cancelListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable){
            this.cancelable = cancelable;
            return this;
        }

        public Builder setClickListener(OnClickListener listener){
            clickListener = listener;
            return this;
        }

        public Builder setInflater(LayoutInflater inflater) {
            this.inflater = inflater;
            return  this;
        }

        public View getCustomView(){
            return customView;
        }

        public CompoundButton.OnCheckedChangeListener getCheckedChangeListener() {
            return checkedChangeListener;
        }

        public Builder setNegativeButtonResId(int negativeButtonResId){
            this.negativeButtonResId = negativeButtonResId;
            return this;
        }

        public Builder setNegativeButtonText(CharSequence text){
            this.negativeButtonText = text;
            return this;
        }

        public Builder setNeutralButtonResId(int neutralButtonResId){
            this.neutralButtonResId = neutralButtonResId;
            return this;
        }

        public Builder setNeutralButtonText(CharSequence text){
            this.neutralButtonText = text;
            return this;
        }

        public Builder setPositiveButtonResId(int positiveButtonResId){
            this.positiveButtonResId = positiveButtonResId;
            return this;
        }

        public Builder setPositiveButtonText(CharSequence text){
            this.positiveButtonText = text;
            return this;
        }

        public Builder setTitleResId(int titleResId){
            this.titleResId = titleResId;
            return this;
        }

        public Builder setTitle(CharSequence title){
            this.title = title;
            return this;
        }
    }

    public enum DialogType {
        NDEF,
        CRITICAL,
        WARNING,
        INFO,
        CONFIRM_CRITICAL,
        CONFIRM,
        PROGRESS_DETERMINATE,
        PROGRESS_INDETERMINATE
    }

    /**
     * Private, so instances come only from Builder.create; display metrics are read once, here.
     */
    private CustomDialog(Context context, Builder builder) {
        super(context, R.style.CustomDialog);
        this.context = context;
        this.metrics = context.getResources().getDisplayMetrics();
        // A null Builder is replaced with a default one, so every later builder access can skip a
        // null check.
        this.builder = builder == null ? new Builder() : builder;
    }

    @Override
    public void setTitle(int titleResId){
        // Keeps the resource id as well as resolving it, so getTitle keeps returning that
        // resource's text while the id stays positive.
        builder.titleResId = titleResId;
        this.setTitle(context.getResources().getString(titleResId));
    }

    @Override
    public void setTitle(CharSequence title){
        builder.title = title;
        if(titleView != null){
            // The visibility test goes through getTitle, so a positive titleResId counts here,
            // while the text shown is builder.title; null, empty or whitespace-only text hides the
            // title view.
            if(builder.getTitle(context) != null && !builder.getTitle(context).toString().trim().equals("")){
                titleView.setText(builder.title);
                titleView.setVisibility(View.VISIBLE);
            }
            else {
                titleView.setVisibility(View.GONE);
                // The top row is hidden only when there is no icon either; bindViews binds
                // topImageView before the first setTitle call so this dereference has a view.
                if(builder.icon == null){
                    topImageView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setMessage(CharSequence message){
        builder.message = message;
        if(messageView != null){
            // Blank or null text hides only the message view and leaves the scroll view that holds
            // it as it was, while visible text forces the scroll view visible too.
            if(builder.getMessage(context) != null && !builder.getMessage(context).toString().trim().equals("")){
                messageView.setText(builder.message);
                messageView.setVisibility(View.VISIBLE);
                bodyScrollView.setVisibility(View.VISIBLE);
            }else {
                messageView.setVisibility(View.GONE);
            }
        }
    }

    public void setIconResource(int resId){
        setIconDrawable(context.getResources().getDrawable(resId));
    }

    public void setIconDrawable(Drawable drawable){
        builder.icon = drawable;
        if(null != iconView){
            if(builder.icon != null){
                // If iconResId is positive and a context is present, the drawable drawn comes from
                // that resource rather than the one passed in.
                iconView.setImageDrawable(builder.getIcon(context));
                iconView.setVisibility(View.VISIBLE);
                topImageView.setVisibility(View.VISIBLE);
            }
            else{
                iconView.setVisibility(View.GONE);
                // Here the test is a plain null check on the title, so a title of empty text still
                // keeps the top row visible.
                if(builder.title == null){
                    topImageView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setCheckboxChecked(Boolean checked){
        builder.checked = checked;
        if(checkBox != null){
            if(builder.checked != null){
                // CompoundButton.setChecked notifies a registered change listener when the state
                // changes; bindViews calls this before setCheckboxListener, so the initial state
                // does not reach the caller's listener.
                checkBox.setChecked(builder.checked);
                checkboxContainer.setVisibility(View.VISIBLE);
            }
            else{
                checkboxContainer.setVisibility(View.GONE);
            }
        }
    }

    public void setCheckboxText(CharSequence text){
        builder.checkboxText = text;
        if(null != checkBox){
            // Guarded by checkBox rather than checkboxTextView, so the text view must already be
            // bound; bindViews binds it just before this setter first runs.
            if(builder.checkboxText != null){
                checkboxTextView.setText(builder.getCheckboxText(context));
                checkboxContainer.setVisibility(View.VISIBLE);
            }else{
                checkboxContainer.setVisibility(View.GONE);
            }
        }
    }

    public void setCheckboxListener(CompoundButton.OnCheckedChangeListener listener){
        builder.checkedChangeListener = listener;
        if(checkBox != null){
            // A null listener hides the whole row, but any listener set earlier stays on the
            // CheckBox, because setOnCheckedChangeListener is called only for non-null values.
            if(listener != null){
                checkBox.setOnCheckedChangeListener(builder.checkedChangeListener);
                checkboxContainer.setVisibility(View.VISIBLE);
            }
            else{
                checkboxContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only stores the listener; onClick reads it at tap time, so a change after show takes effect
     * on the next click.
     */
    public void setClickListener(OnClickListener listener){
        builder.clickListener = listener;
    }

    public void setAdditionalView(View view){
        // Put a custom view into the dialog's container
        builder.setCustomView(view);
        try {
            // A null view leaves the container as it is rather than hiding it; otherwise any
            // earlier child is removed so the container holds only this view.
            if (customViewContainer != null && view != null) {
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.removeAllViews();
                customViewContainer.addView(view);
            }
        }
        catch (Exception ex){
            // ViewGroup.addView throws if the view already has a parent, for instance when one
            // view is passed to two dialogs; that failure is logged here, and the container stays
            // visible with whatever removeAllViews left.
            LogWriter.logWithTag(Level.SEVERE, this.getClass(), "setAdditionalView", "Unable to remove views", "CUSTOM_DIALOG");
        }
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        // Recorded so that a value set before show survives: bindViews ends with
        // setCancelable(builder.cancelable), which would otherwise reset the flag to the Builder
        // default of true.
        builder.setCancelable(flag);
    }

    @Override
    public void onClick(View view) {
        // Without a listener, any of the three buttons just dismisses; with one, the dialog stays
        // open unless the listener dismisses it.
        if(builder.clickListener == null){
            dismiss();
            return;
        }

        // Matching is against the fields, not view ids, so the positive code goes to whichever
        // view bindViews stored in positiveButton.
        if(view == positiveButton){
            builder.clickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        }
        else if(view == negativeButton){
            builder.clickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        }
        else if(view == neutralButton){
            builder.clickListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
        }
    }

    @Override
    public void setContentView(int resId) {
        // Inflating with a null parent means the layout root's layout_ attributes are not applied;
        // without an inflater the window inflates the resource itself.
        if(builder != null && builder.inflater != null) {
            this.getWindow().setContentView(builder.inflater.inflate(resId, null));
        }
        else{
            this.getWindow().setContentView(resId);
        }
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        // Also stored so that bindViews reinstalls it; otherwise its closing
        // setOnCancelListener(builder.cancelListener) call would drop a listener set on the dialog
        // before show.
        super.setOnCancelListener(listener);
        builder.cancelListener = listener;
    }

    /**
     * Unlike setTitle(int), the resource id is not kept; only the resolved text is stored.
     */
    public void setButtonText(int which, int textId){
        setButton(which, context.getText(textId));
    }

    /**
     * Text is stored before the bound check, so calls made before show are replayed by bindViews;
     * a which value other than the three button codes changes nothing except the bar check at the
     * end.
     */
    public void setButton(int which, CharSequence text){
        switch (which){
            case BUTTON_POSITIVE:
                builder.positiveButtonText = text;
                if(positiveButton != null){
                    // A null text hides only this button; the bar itself is hidden below only once
                    // all three texts are null.
                    if(builder.positiveButtonText != null){
                        positiveButton.setText(builder.getPositiveButtonText(context));
                        positiveButton.setVisibility(View.VISIBLE);
                        buttonBar.setVisibility(View.VISIBLE);
                        positiveButton.setOnClickListener(this);
                    }else{
                        positiveButton.setVisibility(View.GONE);
                    }
                }
                break;
            case BUTTON_NEUTRAL:
                builder.neutralButtonText = text;
                if(neutralButton != null){
                    if(builder.neutralButtonText != null){
                        neutralButton.setText(builder.getNeutralButtonText(context));
                        neutralButton.setVisibility(View.VISIBLE);
                        buttonBar.setVisibility(View.VISIBLE);
                        neutralButton.setOnClickListener(this);
                    }else{
                        neutralButton.setVisibility(View.GONE);
                    }
                }
                break;
            case BUTTON_NEGATIVE:
                builder.negativeButtonText = text;
                if(negativeButton != null){
                    if(builder.negativeButtonText != null){
                        negativeButton.setText(builder.getNegativeButtonText(context));
                        negativeButton.setVisibility(View.VISIBLE);
                        buttonBar.setVisibility(View.VISIBLE);
                        negativeButton.setOnClickListener(this);
                    }else{
                        negativeButton.setVisibility(View.GONE);
                    }
                }
                break;
        }
        // Example: clearing the positive text while a negative text remains keeps the bar visible
        // with one button.
        if(buttonBar != null && builder.positiveButtonText == null && builder.neutralButtonText == null && builder.negativeButtonText == null){
            buttonBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Menu and search keys are consumed on both press and release and never reach the default
        // dialog handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public static boolean isCompactButtons() {
        return compactButtons;
    }

    public static void setCompactButtons(boolean compactButtons) {
        CustomDialog.compactButtons = compactButtons;
    }

    /**
     * Fills only parts that are still null, so caller values take precedence; it runs at the end
     * of bindViews, after resource ids for title, icon and button text have been resolved into the
     * plain fields.
     */
    private void  applyType(DialogType type) {
        if(type == null){
            return;
        }

        switch (type){
            case NDEF:
                break;
            case CRITICAL:
                // Example: a CRITICAL dialog given only a message gets an OK button, the critical
                // icon and the critical title; a title of empty text is not null, so it is left
                // alone and stays hidden.
                if(builder.positiveButtonText == null){
                    this.setButtonText(BUTTON_POSITIVE, R.string.ok);
                }
                if(builder.icon == null){
                    this.setIconResource(R.drawable.ico_dialog_critical);
                }
                if(builder.title == null){
                    this.setTitle(R.string.dialog_title_critical);
                }
                break;
            case INFO:
                if(builder.positiveButtonText == null){
                    this.setButtonText(BUTTON_POSITIVE, R.string.ok);
                }
                if(builder.icon == null){
                    this.setIconResource(R.drawable.ico_dialog_info);
                }
                if(builder.title == null){
                    this.setTitle(R.string.dialog_title_info);
                }
                break;
            case WARNING:
                if(builder.positiveButtonText == null){
                    this.setButtonText(BUTTON_POSITIVE, R.string.ok);
                }
                if(builder.icon == null){
                    this.setIconResource(R.drawable.ico_dialog_warning);
                }
                if(builder.title == null){
                    this.setTitle(R.string.dialog_title_warning);
                }
                break;
            // CONFIRM also fills the negative button with cancel; a caller's own positive text is
            // kept while only the missing negative text is supplied.
            case CONFIRM:
                if(builder.positiveButtonText == null){
                    this.setButtonText(BUTTON_POSITIVE, R.string.ok);
                }
                if(builder.negativeButtonText == null){
                    this.setButtonText(BUTTON_NEGATIVE, R.string.cancel);
                }
                if(builder.icon == null){
                    this.setIconResource(R.drawable.ico_dialog_confirm);
                }
                if(builder.title == null){
                    this.setTitle(R.string.dialog_title_confirm);
                }
                break;
            // Same as CONFIRM, but the default positive label is yes and the icon is its own.
            case CONFIRM_CRITICAL:
                if(builder.positiveButtonText == null){
                    this.setButtonText(BUTTON_POSITIVE, R.string.yes);
                }
                if(builder.negativeButtonText == null){
                    this.setButtonText(BUTTON_NEGATIVE, R.string.cancel);
                }
                if(builder.icon == null){
                    this.setIconResource(R.drawable.ico_dialog_confirm_critical);
                }
                if(builder.title == null){
                    this.setTitle(R.string.dialog_title_confirm);
                }
                break;
            case PROGRESS_DETERMINATE:
                // When this resource flag is true, the indeterminate bar is shown beside the
                // determinate one; progressBar is the determinate view here because bindViews
                // picks it by type.
                if (getContext().getResources().getBoolean(R.bool.custom_dialog_show_indeterminate)) {
                    findViewById(R.id.custom_dialog_progress_indeterminate).setVisibility(View.VISIBLE);
                }

                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.VISIBLE);
                progressTextView.setVisibility(View.VISIBLE);
                progressPercentView.setVisibility(View.VISIBLE);
                break;
            case PROGRESS_INDETERMINATE:
                // Only the bar is shown; the count and percent text views keep the visibility the
                // layout gave them.
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void bindViews() {
        // Bind icon views
        topImageView = findViewById(R.id.custom_dialog_top_image);
        iconView = findViewById(R.id.custom_dialog_icon);
        // topImageView is bound first because both setIconDrawable and setTitle may hide it.
        this.setIconDrawable(builder.getIcon(context));

        // Get title
        titleView = findViewById(R.id.custom_dialog_title);
        this.setTitle(builder.getTitle(context));
        // Bound before setMessage, which makes it visible when there is message text.
        bodyScrollView = findViewById(R.id.custom_dialog_body_scroll);
        messageView = findViewById(R.id.custom_dialog_message);
        this.setMessage(builder.getMessage(context));
        checkboxContainer = findViewById(R.id.custom_dialog_checkbox_container);
        checkBox = findViewById(R.id.custom_dialog_checkbox);
        // All three checkbox setters set the row's visibility, so the last one wins: after
        // bindViews the row is shown only when the checkbox text is non-null, whatever the checked
        // state or listener.
        this.setCheckboxChecked(builder.checked);
        this.setCheckboxListener(builder.getCheckedChangeListener());
        checkboxTextView = findViewById(R.id.custom_dialog_checkbox_text);
        this.setCheckboxText(builder.getCheckboxText(context));
        // Runs after the checkbox row's visibility is final, since the height estimate reserves
        // room for that row when it is visible.
        resizeScrollingBody(); // Adjust height of dialog according to the text and the checkbox.


        // Apply different progress bar styles
        progressBar = builder.type == DialogType.PROGRESS_INDETERMINATE ?
                (ProgressBar)findViewById(R.id.custom_dialog_progress_indeterminate) :
                (ProgressBar)findViewById(R.id.custom_dialog_progress_determinate);

        // Must be bound before applyType, whose progress cases use these views and progressBar
        // without null checks.
        progressTextView = findViewById(R.id.custom_dialog_progress_text);
        progressPercentView = findViewById(R.id.custom_dialog_progress_percent);

        // Bind additional view container for external views
        customViewContainer = findViewById(R.id.custom_dialog_custom_view_container);
        // Adds a view supplied through the Builder before show, now that the container exists.
        this.setAdditionalView(builder.getCustomView());

        // Bound before the setButton calls below, which show or hide it.
        buttonBar = findViewById(R.id.custom_dialog_button_bar);

        // With compact buttons on RTL locales, the positive and negative buttons swap places.
        if(CustomDialog.isCompactButtons() && LogFormatUtils.isRtlLocale(context)){
            // Only with compact buttons on a right-to-left locale do the fields match the layout
            // ids; otherwise positiveButton holds the view with the negative id and negativeButton
            // the view with the positive id.
            positiveButton = findViewById(R.id.custom_dialog_positive_button);
            negativeButton = findViewById(R.id.custom_dialog_negative_button);
        }
        else{
            positiveButton = findViewById(R.id.custom_dialog_negative_button);
            negativeButton = findViewById(R.id.custom_dialog_positive_button);
        }
        neutralButton = findViewById(R.id.custom_dialog_neutral_button);
        // Click listeners are attached even to buttons that setButton then hides for lack of text.
        positiveButton.setOnClickListener(this);
        this.setButton(BUTTON_POSITIVE, builder.getPositiveButtonText(context));
        negativeButton.setOnClickListener(this);
        this.setButton(BUTTON_NEGATIVE, builder.getNegativeButtonText(context));
        neutralButton.setOnClickListener(this);
        this.setButton(BUTTON_NEUTRAL, builder.getNeutralButtonText(context));

        // Runs after icon, title and buttons are bound and resolved, so its null checks see both
        // direct values and resolved resource ids.
        this.applyType(builder.type);
        this.setClickListener(builder.clickListener);
        this.setOnCancelListener(builder.cancelListener);
        // These three calls reapply listeners and the cancelable flag possibly set on the dialog
        // before show, through the overrides that also store them.
        this.setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getFraction with base and parent base of 1 returns the plain fraction; zero or a
        // negative value leaves the window's default dimming untouched.
        float dimLevel = getContext().getResources().getFraction(R.fraction.custom_dialog_dim_amount, 1, 1);
        if(dimLevel > 0.0f){
            getWindow().getAttributes().dimAmount = dimLevel;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // Views exist only after the layout is set, so bindViews has to follow this call.
        setContentView(R.layout.custom_dialog);
        this.bindViews();
    }

    /**
     * Estimates the message's rendered height from character widths instead of measuring the view,
     * and caps the scroll area at a share of the screen. Example: 1080x1920 px at density 2.625
     * with 16 px side paddings gives width 1080*0.83-32 = 864.4, and height 1920*0.62 = 1190.4
     * minus 2.625*45 = 118.125 for a visible checkbox row, so 1072.275.
     */
    private void resizeScrollingBody() {
        try {
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            float screenHeight = metrics.heightPixels;
            float targetWidth = metrics.widthPixels * widthRatio; // 83 percent of screen width
            targetWidth -= messageView.getPaddingRight();
            targetWidth -= messageView.getPaddingLeft();
            float targetHeight = (screenHeight * heightRatio);
            // Shrink the height on screens with a density below 1
            targetHeight *= metrics.density < 1.0f ? metrics.density : 1.0f;
            // Reserves 45 dp for the checkbox row, converted to pixels through density.
            targetHeight -= checkboxContainer.getVisibility() == View.VISIBLE ? metrics.density * 45.0f : 0.0f;


            // Setup Paint according to dialog's style.
            Paint textPaint = new Paint();
            textPaint.setTextSize(messageView.getTextSize());
            textPaint.setTypeface(messageView.getTypeface());

            // Get widths of string characters
            float[] widths = new float[builder.message.length()];
            // One width per char; their sum below is the message's length laid out on a single
            // line.
            textPaint.getTextWidths(builder.message.toString(), widths);

            // Find lines in body text (line IDs delimited by "\n\n")
            String searchWhat = ((String)builder.message);
            // The cast above throws for a message that is not a String, such as styled text, and a
            // null message fails at the width array; either way the catch logs and the scroll view
            // keeps its inflated layout params.
            int newLineID = -1, multipliedNewLines = 1;
            do {
                // Counting starts at 1 and adds one per double newline; a start of -1 searches
                // from 0, and stepping one past each match counts overlapping pairs, so "a\n\n\nb"
                // matches at 1 and 2 and gives 3.
                newLineID = searchWhat.indexOf("\n\n", newLineID);
                if(newLineID == -1){
                    break;
                }
                ++multipliedNewLines;
                ++newLineID;
            } while(true);

            // Calc the height of text
            float text = 0.0f;
            int bodyLines = multipliedNewLines;

            // Total width of the body text
            for(int mul = 0; mul < widths.length; ++mul){
                text += widths[mul];
            }

            // Number of lines of text in body
            text = (float)Math.floor(text / targetWidth); // How many rows of text in body
            text += bodyLines; // Increment number of rows according to newline characters
            text *= 1.5f; // Scale the row count
            // Worked through: widths summing to 2000 px with two double newlines give
            // floor(2000/864.4) = 2, plus 3 = 5, times 1.5 = 7.5, truncated to 7 plus 1 = 8 rows,
            // times a 42 px text size = 336 px before padding.
            text = ((int)(text) + 1) * textPaint.getTextSize();

            // Adding body padding
            text += messageView.getPaddingTop();
            text += messageView.getPaddingBottom();


            // An estimate under the cap lets the scroll view fill its parent; otherwise the cap,
            // floored, becomes a fixed height. At exactly the cap the height is fixed, but the
            // scroll bar stays off, since that test is strictly greater.
            bodyScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, text < targetHeight ? ViewGroup.LayoutParams.MATCH_PARENT : (int)Math.floor(targetHeight)));
            // View.findViewById returns the view itself when its id matches, so this targets
            // bodyScrollView.
            bodyScrollView.findViewById(R.id.custom_dialog_body_scroll).setVerticalScrollBarEnabled(text > targetHeight);
        } catch (Exception e) {
            // After a failure, the dialog still shows with whatever layout params were set before
            // the exception.
            LogWriter.logWithTag(Level.SEVERE, this.getClass(), "calcAndSetScrollingBodyText", "Unable to calc and set BackupDialog size", "CUSTOM_DIALOG");
        }
    }
}
