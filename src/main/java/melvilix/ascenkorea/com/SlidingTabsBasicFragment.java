package melvilix.ascenkorea.com;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Fragment that shows the four communication tabs in a {@link ViewPager} with a {@link SlidingTabLayout}.
 */
public class SlidingTabsBasicFragment extends Fragment {
    static final String TAG = "MelviLix";

    /**
     * A custom {@link ViewPager} title strip which looks much like Tabs present in Android v4.0 and
     * above, but is designed to give continuous feedback to the user when scrolling.
     */
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * A {@link ViewPager} which will be used in conjunction with the {@link SlidingTabLayout} above.
     */
    private ViewPager mViewPager;

    public View mTab1, mTab2, mTab3, mTab4;

    /**
     * This must be called before the ViewPager asks for pages, because the pages are these views
     * and are not inflated here.
     */
    public void init(View tab1, View tab2, View tab3, View tab4)
    {
        mTab1 = tab1;
        mTab2 = tab2;
        mTab3 = tab3;
        mTab4 = tab4;
    }

    /**
     * Inflates the {@link View} which will be displayed by this {@link Fragment}, from the app's
     * resources.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    public interface OnUserMessage {
        void onPageSelected(int position);
    }

    public OnUserMessage mListener;

    CharSequence mTitles[] = {"COM", "BT", "SUB", "OUT"};
    /**
     * This must equal the length of mTitles and the number of cases in instantiateItem.
     */
    int mNumOfTabs = 4;   // 텝의 갯수

    /**
     * Sets the {@link ViewPager}'s adapter to a {@link SlidingPagerAdapter} and gives the
     * {@link SlidingTabLayout} the {@link ViewPager} so that it can populate itself.
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The hosting activity must implement OnUserMessage, or this cast throws
        // ClassCastException.
        mListener = (OnUserMessage) getActivity();

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        mViewPager = (ViewPager) getActivity().findViewById(R.id.viewpager);
        mViewPager.setAdapter(new SlidingPagerAdapter());

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // its PagerAdapter set.
        mSlidingTabLayout = (SlidingTabLayout) getActivity().findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);

        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // mCurTab starts at 0 and changes only when a page-selected event comes through
                // the tab strip.
                mCurTab = position;
                mListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public int mCurTab = 0;

    public void selectTabIndex (int nIndex) {
        mViewPager.setCurrentItem(nIndex);
    }

    class SlidingPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        @Override
        public int getCount() {
            return mNumOfTabs;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        /**
         * @return true if the value returned from {@link #instantiateItem(ViewGroup, int)} is the
         * same object as the {@link View} added to the {@link ViewPager}.
         */
        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is its view, so identity comparison is enough.
            return o == view;
        }

        /**
         * Return the {@link View} which represents the item at {@code position}.
         *
         * @return Returns the {@link View} representing {@code position}.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pick the tab view that was passed to init()
            View view = null;

            switch (position) {
                case 0:
                    view = mTab1;
                    break;
                case 1:
                    view = mTab2;
                    break;
                case 2:
                    view = mTab3;
                    break;
                case 3:
                    view = mTab4;
                    break;
                // getCount keeps positions in 0–3, so this branch is not reached while mNumOfTabs
                // is 4.
                default:
                    break;
            }
            // Add the View to the ViewPager
            container.addView(view);
            // Return the View
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Remove the View from the ViewPager
            container.removeView((View)object);
        }
    }
}
