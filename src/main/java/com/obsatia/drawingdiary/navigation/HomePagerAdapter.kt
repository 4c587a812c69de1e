/*
 * Adapter for the home ViewPager that keeps fragments built by the caller in a list. The state
 * pager saves and destroys a page's views when it scrolls away, while the fragment object stays in
 * fragmentList, so getItem can return it again.
 */
package com.obsatia.drawingdiary.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * The home tabs. Pages are shown in the order they are added, each with its title on the tab.
 * Only the page on screen is resumed.
 */
class HomePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * fragmentList and titleList stay the same length, because addFragment is their only writer
     * and adds to both.
     */
    private val fragmentList = ArrayList<Fragment>()
    private val titleList = ArrayList<String>()

    override fun getItem(position: Int): Fragment = fragmentList[position]

    override fun getCount(): Int = fragmentList.size

    override fun getPageTitle(position: Int): CharSequence? = titleList[position]

    /**
     * getCount reads the list size directly, so pages added after the adapter is set on a pager
     * need notifyDataSetChanged.
     */
    fun addFragment(fragment: Fragment, title: String) {
        fragmentList.add(fragment)
        titleList.add(title)
    }
}
