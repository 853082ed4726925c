/*
 * Supplies the splash screen with three text points from the text bundle and animates the logo
 * between its full-size and docked positions. When hiding, the logo shrinks and slides toward a
 * target rectangle while the progress bar fades out and the notification layout fades in; showing
 * reverses this. A 500 ms value animator carries the optional completion listener.
 */
package com.galravo.pelrano.UI;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.TextBundleManager;

public class SplashActivityPelephone extends activity.SplashActivity {

    @Override
    protected String[] getSplashPoints() {
        String[] splashPoints = new String[] {
                (String) TextBundleManager.getInstance().getText2(R.string.splash_points_1),
                (String) TextBundleManager.getInstance().getText2(R.string.splash_points_2),
                (String) TextBundleManager.getInstance().getText2(R.string.splash_points_3)
        };
        return splashPoints;
    }

    @Override
    protected void animateLogo(boolean visible, Animator.AnimatorListener l) {
        // A dp value is converted to pixels and halved to give a margin; with the 0 dp used here
        // both margins come out 0, so the target rectangle equals the logo's visible rectangle.
        int marginTopPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,
                getResources().getDisplayMetrics()) / 2;

        int marginLeftRightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,
                getResources().getDisplayMetrics()) / 2;

        Rect visibleRect = getLogoVisibleRect();
        Rect targetRect = new Rect(visibleRect.left + marginLeftRightPx, visibleRect.top + marginTopPx,
                visibleRect.right - marginLeftRightPx, visibleRect.bottom - marginLeftRightPx);

        // scale is the fraction by which the logo must shrink to fit the target height. For
        // example, a 200 px target and a 400 px logo give 1 - 0.5 = 0.5, so hiding applies
        // scaleBy(-0.5) (1.0 to 0.5) and showing applies scaleBy(+0.5) to restore it.
        float scale = 1 - (float) targetRect.height() / (float) this.logoLayout.getHeight();

        Rect windowRect = new Rect();
        rootLayout.getGlobalVisibleRect(windowRect);
        int windowHeight = windowRect.height();
        int windowWidth = windowRect.width();

        Rect logoRect = new Rect();
        this.logoLayout.getGlobalVisibleRect(logoRect);

        ViewPropertyAnimator animation = this.logoLayout.animate();
        // When hiding, translationY moves the logo's center onto the target's center, and when
        // showing it returns to 0. The scale change is relative to the current scale, so calls
        // must alternate between hide and show to stay consistent.
        animation
                .setDuration(500)
                .translationY(visible ? 0 : -logoRect.centerY() + targetRect.centerY())
                .scaleXBy(visible ? scale : -scale)
                .scaleYBy(visible ? scale : -scale)
                .setInterpolator(new AccelerateInterpolator())
                .start();

        progressBar.animate()
                .setDuration(500)
                .alpha(visible ? 1.f : 0.f)
                .start();

        // The notification fades opposite to the logo: 250 ms out when showing, and a slower 1000
        // ms in when hiding.
        notificationLayout.animate()
                .setDuration(visible ? 250 : 1000)
                .alpha(visible ? 0 : 1.f)
                .setInterpolator(new AccelerateInterpolator())
                .start();

        // No update listener is attached, so this animator serves as a 500 ms timer whose listener
        // reports when the transition is over.
        ValueAnimator fadeAnimator = ValueAnimator.ofInt((visible) ? new int[] { 255, 0 } : new int[] { 0,  255});
        fadeAnimator.setDuration(500);
        if(l != null) {
            fadeAnimator.addListener(l);
        }
        fadeAnimator.start();
    }
}
