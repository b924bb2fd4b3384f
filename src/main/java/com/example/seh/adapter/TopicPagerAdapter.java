/*
 * Pages through topics, creating a TopicFragment per position and keeping the live ones in a
 * SparseArray so that getFragment can reach a page by its position. The page count is read once
 * from the controller at construction. saveState returning null means the adapter contributes no
 * saved state. getItemPosition returning POSITION_NONE makes every notifyDataSetChanged rebuild
 * all pages.
 */
package com.example.seh.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.example.seh.TopicFragment;
import com.example.seh.controller.TopicController;

public class TopicPagerAdapter extends FragmentStatePagerAdapter {
    private SparseArray<TopicFragment> regFragments=null;
    private int nTopicTotalCount=0;
    public TopicPagerAdapter(FragmentManager fm, TopicController topicCtrl) {
        super(fm);

        regFragments = new SparseArray<>();
        nTopicTotalCount = topicCtrl.getTopicCount();
    }

    @Override
    public Fragment getItem(int position) {
        TopicFragment itemFragment = TopicFragment.newInstance(position);
        if (regFragments != null)
            regFragments.put(position, itemFragment);
        return itemFragment;
    }

    /**
     * The entry is removed first so that getFragment returns null for a destroyed page. An
     * IllegalStateException from the base class is printed and swallowed.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (regFragments != null)
            regFragments.remove(position);

        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public int getCount() {
        return nTopicTotalCount;
    }

    /**
     * Negative positions and positions with no live fragment both give null.
     */
    public TopicFragment getFragment(int position) {
        if((null!=regFragments)&&(position>=0))
        {
            return regFragments.get(position);
        }
        else
        {
            return null;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
