/*
 * Hosts a full gauge fragment and a preview fragment, and toggles an edit mode in which the bottom
 * part is laid out below the top part. Entering edit mode records the full fragment's height and
 * listens to preview selections. Leaving it saves the preview's measurement types as the selected
 * device's gauge set. The same toggle sequence runs from the edit button, from a delayed tutorial
 * task and from dismissTutorial. Only the button path logs an analytics action and finishes the
 * activity on leaving edit mode. Checking a gauge in the full fragment copies its type onto every
 * checked preview slot.
 */
package com.galravo.pelrano.UI.DashBoard;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import activity.AbstractSideBarActivity;
import analytics.Analytics;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.GaugeManager;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.UI.CustomComponents.AbstractPelephoneGaugeContainer;

public class DashBoardActivity extends AbstractSideBarActivity implements AbstractPelephoneGaugeContainer.OnCheckedChanged, AbstractPelephoneGaugeContainer.OnSelectionChange {

    private GaugesFragment gaugesFragment = null;
    private GaugesFragment previewFragment = null;
    private Button editButton = null;
    private View bottomPart = null;
    private View topPart = null;
    private MeasurementType selectedType = null;
    /**
     * Index into the preview fragment's measurement types. It is set from a container tag on
     * selection and reused by every toggle to restore the selection.
     */
    private int selectedIndex = 0;
    private boolean editing = false;
    /**
     * Stays -1 until edit mode is first entered. It is then the full fragment's pixel height,
     * which each toggle pins the view to before the layout change.
     */
    private int savedHeight = -1;
    /**
     * Kept only so onDestroy can drop the pending tutorial task.
     */
    private Handler tutorialHandler = null;

    /**
     * Installs the transition once, returning early if one is already present, and animates
     * CHANGING over 500 ms. When each transition ends, it scrolls the full fragment to its
     * selection and puts its height back to FILL_PARENT, undoing the pixel height pinned before
     * the toggle.
     */
    private void installLayoutTransition(){
        if (((ViewGroup)bottomPart).getLayoutTransition() != null){
            return;
        }
        LayoutTransition lt = new LayoutTransition();
        lt.enableTransitionType(LayoutTransition.CHANGING);
        lt.setDuration(LayoutTransition.CHANGING, 500);
        lt.addTransitionListener(new LayoutTransition.TransitionListener(){
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                DashBoardActivity.this.gaugesFragment.scrollToSelected();
                View v = DashBoardActivity.this.gaugesFragment.getView();
                if (v != null){
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    // Skipping an unchanged value avoids a needless setLayoutParams call, which
                    // would request another layout pass.
                    if (lp.height != ViewGroup.LayoutParams.FILL_PARENT) {
                        lp.height = ViewGroup.LayoutParams.FILL_PARENT;
                        v.setLayoutParams(lp);
                    }
                }
            }
        });
        ((ViewGroup)bottomPart).setLayoutTransition(lt);
    }

    /**
     * Runs the toggle sequence without logging or finishing. Any exception is printed and
     * swallowed, so a failure partway leaves the mode only partly switched.
     */
    @Override
    protected void dismissTutorial(){
        super.dismissTutorial();

        try {
            if (!editing) {
                // Measured before the layout rule changes, so the pinned height is the
                // pre-transition size. When leaving edit mode, the value from entry is reused.
                savedHeight = gaugesFragment.getView().getHeight();
                previewFragment.setSelectionChangeListener(this);
            } else {
                previewFragment.setSelectionChangeListener(null);
                GaugeManager.getInstance().setSelectiveGauges(previewFragment.getMeasurementTypes());
                GaugeManager.getInstance().saveSelectiveSet(DeviceManager.getInstance().getSelectedDevice());
            }

            // Pinning the height keeps the full fragment from jumping in size while the bottom
            // part animates.
            ViewGroup.LayoutParams lp = gaugesFragment.getView().getLayoutParams();
            if (lp.height != savedHeight) {
                lp.height = savedHeight;
                gaugesFragment.getView().setLayoutParams(lp);
            }

            installLayoutTransition();

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomPart.getLayoutParams();
            // Uses editing before it flips. Entering edit mode anchors the bottom part below the
            // top part; leaving passes 0, which removes the BELOW rule.
            params.addRule(RelativeLayout.BELOW, !editing ? R.id.dash_board_top_part : 0);
            bottomPart.setLayoutParams(params);

            editing = !editing;

            TextBundleManager.setButtonText(editButton, editing ? R.string.dash_board_save : R.string.dash_board_edit);
            previewFragment.selectItemAndRefresh(selectedIndex);
            // selectedIndex must be within the preview list, otherwise get throws and the catch
            // above swallows it.
            gaugesFragment.selectType((MeasurementType) previewFragment.getMeasurementTypes().get(selectedIndex));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getBaseFlags(){
        return 113;
    }

    @Override
    public boolean onCheckedChanged(AbstractPelephoneGaugeContainer container, boolean isChecked){
        boolean check;

        if (isChecked){
            check = false;
            MeasurementType type = container.getConfig().getMeasurementType();
            if (type != selectedType) {
                for(int i : previewFragment.getCheckedItems()){
                    previewFragment.setGaugeType(i, type);
                }
            }
        } else {
            check = true;
        }
        return check;
    }

    @Override
    public boolean onSelectionChanged(AbstractPelephoneGaugeContainer container, boolean selected){
        boolean ret;
        if (selected){
            ret = false;
            selectedIndex = (Integer) container.getTag();
            gaugesFragment.selectType(container.getConfig().getMeasurementType());
            gaugesFragment.scrollToSelected();
        } else {
            ret = true;
        }
        return ret;
    }

    @Override
    protected void onDeviceSelected(Device device){
        super.onDeviceSelected(device);
        gaugesFragment.setContentSet(GaugeManager.GaugeMeasurementContentSet.FULL);
        previewFragment.setContentSet(GaugeManager.GaugeMeasurementContentSet.PREVIEW);
    }

    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.dash_activity);
        setTitle(R.string.dash_board_title);

        editButton = (Button) findViewById(R.id.dash_board_btn_edit);
        // The same toggle sequence as dismissTutorial, written with the BELOW rule inverted.
        // Saving also logs an analytics action, and returning to non-edit mode finishes the
        // activity.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editing) {
                    savedHeight = gaugesFragment.getView().getHeight();
                    previewFragment.setSelectionChangeListener(DashBoardActivity.this);
                } else {
                    previewFragment.setSelectionChangeListener(null);
                    GaugeManager.getInstance().setSelectiveGauges(previewFragment.getMeasurementTypes());
                    GaugeManager.getInstance().saveSelectiveSet(DeviceManager.getInstance().getSelectedDevice());
                    Analytics.getInstance().action("DashBoard", "Home gauge set changed");
                }

                ViewGroup.LayoutParams lp = gaugesFragment.getView().getLayoutParams();
                if (lp.height != savedHeight) {
                    lp.height = savedHeight;
                    gaugesFragment.getView().setLayoutParams(lp);
                }

                installLayoutTransition();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomPart.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, editing ? 0 : R.id.dash_board_top_part);
                bottomPart.setLayoutParams(params);

                editing = !editing;

                TextBundleManager.setButtonText(editButton, editing ? R.string.dash_board_save : R.string.dash_board_edit);
                previewFragment.selectItemAndRefresh(selectedIndex);
                gaugesFragment.selectType((MeasurementType) previewFragment.getMeasurementTypes().get(selectedIndex));
                if(!editing) finish();
            }
        });

        // The full fragment gets no selection listener, only the checked listener below. The
        // wiring is one-way: full-fragment checks change preview types, and preview selections
        // change the full fragment.
        gaugesFragment = (GaugesFragment) getSupportFragmentManager().findFragmentById(R.id.dash_board_gauges_fragment);
        gaugesFragment.setContentSet(GaugeManager.GaugeMeasurementContentSet.FULL);
        gaugesFragment.setSelectionChangeListener(null);

        previewFragment = (GaugesFragment) getSupportFragmentManager().findFragmentById(R.id.dash_board_gauge_preview_fragment);
        previewFragment.setContentSet(GaugeManager.GaugeMeasurementContentSet.PREVIEW);
        gaugesFragment.setCheckedChangeListener(this);

        topPart = (View) findViewById(R.id.dash_board_top_part);
        bottomPart = (View) findViewById(R.id.dash_board_bottom_part);

        if (shouldShowTutorial()) {
            // Enter edit mode once the layout has settled
            final Handler handler = new Handler();
            tutorialHandler = handler;
            // Forcing editing to false first makes the toggle always enter edit mode, whatever
            // state the activity was in.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        editing = false;
                        if (!editing) {
                            savedHeight = gaugesFragment.getView().getHeight();
                            previewFragment.setSelectionChangeListener(DashBoardActivity.this);
                        } else {
                            previewFragment.setSelectionChangeListener(null);
                            GaugeManager.getInstance().setSelectiveGauges(previewFragment.getMeasurementTypes());
                            GaugeManager.getInstance().saveSelectiveSet(DeviceManager.getInstance().getSelectedDevice());
                        }

                        ViewGroup.LayoutParams lp = gaugesFragment.getView().getLayoutParams();
                        if (lp.height != savedHeight) {
                            lp.height = savedHeight;
                            gaugesFragment.getView().setLayoutParams(lp);
                        }

                        installLayoutTransition();

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomPart.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, !editing ? R.id.dash_board_top_part : 0);
                        bottomPart.setLayoutParams(params);

                        editing = !editing;

                        TextBundleManager.setButtonText(editButton, editing ? R.string.dash_board_save : R.string.dash_board_edit);
                        previewFragment.selectItemAndRefresh(selectedIndex);
                        gaugesFragment.selectType((MeasurementType) previewFragment.getMeasurementTypes().get(selectedIndex));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the pending tutorial task so it cannot run against views after destruction.
        if (tutorialHandler != null) {
            tutorialHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected int getTutorialLayoutId() {
        return R.layout.gauges_fragment_tutorial;
    }
}
