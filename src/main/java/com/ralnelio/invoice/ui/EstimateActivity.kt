/*
 * Hosts a three-page estimate screen whose Edit, Preview and History pages are views already
 * present in the layout, paged by a ViewPager and mirrored by action-bar tabs. Selecting a tab
 * moves the pager through onTabSelected, and swiping the pager selects the matching tab through
 * onPageSelected, so the two controls stay in step. The adapter only hands back the existing page
 * views by position and never builds new ones.
 */
package com.ralnelio.invoice.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ralnelio.invoice.R

class EstimateActivity : AppCompatActivity(), ActionBar.TabListener, ViewPager.OnPageChangeListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_estimate)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Estimate"

        // Keeps every page alive off screen: with three child pages the limit is 3 - 1 = 2.
        findViewById<ViewPager>(R.id.vpEstimate).apply {
            offscreenPageLimit = childCount - 1
            adapter = ViewPagerAdapter()
        }

        // Tabs are added after the adapter is set because selecting a tab moves the pager to that
        // tab's position.
        supportActionBar?.apply {
            navigationMode = ActionBar.NAVIGATION_MODE_TABS
            addTab(newTab().setText("Edit").setTabListener(this@EstimateActivity))
            addTab(newTab().setText("  Preview").setTabListener(this@EstimateActivity))
            addTab(newTab().setText("History").setTabListener(this@EstimateActivity))
        }

        // Registered after the tabs exist so that page changes always have a tab to select.
        findViewById<ViewPager>(R.id.vpEstimate).apply {
            addOnPageChangeListener(this@EstimateActivity)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        MenuInflater(this).inflate(R.menu.invoice_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Runs back navigation for the up arrow, then still returns the default handling's
            // result.
            android.R.id.home -> {
                onBackPressed()
                super.onOptionsItemSelected(item);
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    }


    override fun onTabSelected(tab: ActionBar.Tab?, ft: FragmentTransaction?) {
        // A null tab falls back to the first page.
        findViewById<ViewPager>(R.id.vpEstimate).currentItem = tab?.position ?: 0
    }

    override fun onTabUnselected(tab: ActionBar.Tab?, ft: FragmentTransaction?) {

    }

    override fun onTabReselected(tab: ActionBar.Tab?, ft: FragmentTransaction?) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Selecting the tab that is already selected goes to onTabReselected, which does nothing, so
     * tab and page updates do not loop.
     */
    override fun onPageSelected(position: Int) {
        supportActionBar?.setSelectedNavigationItem(position)
    }

    inner class ViewPagerAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Looks up the existing page view for the position; nothing is added to the container.
            return arrayOf<ViewGroup>(findViewById(R.id.llEdit), findViewById(R.id.llPreview), findViewById(R.id.llHistory))[position]
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            // The page count follows the pager's current child count.
            return findViewById<ViewPager>(R.id.vpEstimate).childCount
        }

    }

}
