/*
 * Shows a swipeable full-screen slideshow of seven fixed tutorial images. Each page is an
 * ImageView created when the pager asks for it and removed when the pager destroys it.
 */
package com.galravo.pelrano.UI.Help;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelephone.car_obd.R;

public class TutorialSlideShow extends AppCompatActivity {

    private ViewPager viewPager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_slide_show_activity);

        viewPager = (ViewPager)findViewById(R.id.tutorial_view_pager);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Field initializers run before onCreate, so the adapter already exists when setAdapter is
     * called.
     */
    private final PagerAdapter pagerAdapter = new PagerAdapter() {
        final int[] images = new int[] {
                R.drawable.tut_slide_main_page, R.drawable.tut_slide_car_mechanic, R.drawable.tut_slide_safety_and_care,
                R.drawable.tut_slide_dashboard, R.drawable.tut_slide_inbox, R.drawable.tut_slide_route, R.drawable.tut_slide_media
        };

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is its ImageView, so identity comparison is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(TutorialSlideShow.this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // FIT_XY stretches the image to fill the page without keeping its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(images[position]);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same ImageView that instantiateItem added and returned for this
            // position.
            container.removeView((View)object);
        }
    };
}
