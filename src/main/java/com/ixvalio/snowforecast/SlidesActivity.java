/*
 * Runs a full-screen walkthrough of four pages. onCreate removes the title and status bar before
 * setting the content, then attaches a SlidesPagerAdapter to the ViewPager. A page-change listener
 * swaps the page-indicator image and the skip label to match the selected page. The adapter
 * creates a SlideFragment for each page with a 1-based section number, and the fragment reads that
 * number back to choose its image and three lines of text. doAction closes the activity.
 */
package com.ixvalio.snowforecast;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class SlidesActivity extends BaseActivity {

    /**
     * Ends the walkthrough by finishing the activity, whatever page is showing.
     */
    public void doAction(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws; the
        // fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_slides);
        setSupportActionBar(findViewById(R.id.toolbar));

        pageNumberImage = findViewById(R.id.img_page_number);
        skipText = findViewById(R.id.txt_skip);
        pagerAdapter = new SlidesPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d("SlidesActivity", "onPageSelected: " + position);
                // Positions are 0-based and run from 0 to 3 to match getCount; only the last page
                // changes the label from skip to continue_walkthrough.
                switch (position) {
                    case 0:
                        pageNumberImage.setImageResource(R.drawable.walkthrough_page_1);
                        skipText.setText(R.string.skip);
                        break;
                    case 1:
                        pageNumberImage.setImageResource(R.drawable.walkthrough_page_2);
                        skipText.setText(R.string.skip);
                        break;
                    case 2:
                        pageNumberImage.setImageResource(R.drawable.walkthrough_page_3);
                        skipText.setText(R.string.skip);
                        break;
                    case 3:
                        pageNumberImage.setImageResource(R.drawable.walkthrough_page_4);
                        skipText.setText(R.string.continue_walkthrough);

                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private ImageView pageNumberImage;
    private SlidesPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TextView skipText;

    public class SlidesPagerAdapter extends FragmentPagerAdapter {

        public SlidesPagerAdapter(FragmentManager sfm) {
            super(sfm);
        }

        @Override
        public Fragment getItem(int position) {
            // Adapter positions are 0-based while section numbers are 1-based, so position 0
            // builds slide 1.
            return SlidesActivity.SlideFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // The page count must agree with the cases handled in onPageSelected and onCreateView,
            // or extra pages get no indicator or content.
            return 4;
        }
    }

    /**
     * A fragment showing one walkthrough slide.
     */
    public static class SlideFragment extends Fragment {

        /**
         * The fragment argument representing the section number for this
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The number goes into the arguments bundle rather than a field, so it survives when the
         * framework recreates the fragment through its no-argument constructor.
         */
        public static SlidesActivity.SlideFragment newInstance(int sectionNumber) {
            SlidesActivity.SlideFragment fragment = new SlidesActivity.SlideFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_slides, container, false);
            ImageView imageView = rootView.findViewById(R.id.img_slide);
            TextView part1Text = rootView.findViewById(R.id.txt_part1);
            TextView part2Text = rootView.findViewById(R.id.txt_part2);
            TextView part3Text = rootView.findViewById(R.id.txt_part3);

            // A section number outside 1 to 4 matches no case, leaving the inflated views as the
            // layout defines them.
            switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
                case 1:
                    imageView.setImageResource(R.drawable.walkthrough_slide_1);
                    part1Text.setText(R.string.welcome_to_sf);
                    part2Text.setText(R.string.home_to);
                    part3Text.setText(R.string.who_trust);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.walkthrough_slide_2);
                    part1Text.setText(R.string.the_webs);
                    part2Text.setText(R.string.live_snow);
                    part3Text.setText(R.string.add_any_resort);
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.walkthrough_slide_3);
                    part1Text.setText(R.string.maps_are_back);
                    part2Text.setText(R.string.pistes_terrain_weather);
                    part3Text.setText(R.string.navigate_on_resort);
                    break;
                case 4:
                    imageView.setImageResource(R.drawable.walkthrough_slide_4);
                    part1Text.setText(R.string.get_push);
                    part2Text.setText(R.string.our_legendary);
                    part3Text.setText(R.string.enjoy_integrated);
                    break;
            }

            return rootView;
        }
    }

}
