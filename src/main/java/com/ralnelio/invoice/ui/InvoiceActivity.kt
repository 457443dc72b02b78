/*
 * Hosts an invoice screen with three pages, edit, preview and history, that already sit inside the
 * ViewPager in the layout and are paged by an adapter that hands them back by index. Action-bar
 * tabs and the pager are kept in step both ways: selecting a tab sets the pager's current page,
 * and swiping selects the tab at the same position. Whenever page 1 becomes current, the WebView
 * is reloaded from the fixed htmlText markup. A separate text view opens SignatureActivity.
 */
package com.ralnelio.invoice.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import kotlinx.android.synthetic.main.activity_invoice.*

class InvoiceActivity : BaseActivity(), ActionBar.TabListener, ViewPager.OnPageChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Invoice"

        // childCount counts the page views the layout places in the pager, so with three pages the
        // limit is 2 and every page stays attached; the adapter defines no destroyItem, and with
        // this limit the pager never needs to remove a page.
        vpInvoice.offscreenPageLimit = vpInvoice.childCount - 1
        vpInvoice.adapter = ViewPagerAdapter()

        supportActionBar?.navigationMode = ActionBar.NAVIGATION_MODE_TABS

        // Tabs are added in the same order as the pages in ViewPagerAdapter, because onTabSelected
        // uses the tab's position as the page index.
        supportActionBar?.addTab(supportActionBar?.newTab()?.setText("Edit")?.setTabListener(this))

        supportActionBar?.addTab(supportActionBar?.newTab()?.setText("  Preview")?.setTabListener(this))
        supportActionBar?.addTab(supportActionBar?.newTab()?.setText("History")?.setTabListener(this))

        vpInvoice.addOnPageChangeListener(this)

        tvSignature.setOnClickListener {
            goTo(SignatureActivity::class.java, false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = MenuInflater(this)
        inflater.inflate(R.menu.invoice_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // The home arrow enabled in onCreate goes back; every item, handled or not, is still passed to
    // the superclass.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    inner class ViewPagerAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Returns a view that is already a child of the pager without adding it to the
            // container; positions 0, 1 and 2 map to edit, preview and history.
            return arrayOf<ViewGroup>(llEdit, llPreview, llHistory)[position]
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Since instantiateItem returns the page view itself, a page is matched by identity.
            return view == `object`
        }

        override fun getCount(): Int {
            // The count comes from the pager's own children, so it equals three only while the
            // layout places exactly the three views listed above in the pager.
            return vpInvoice.childCount
        }

    }

    override fun onTabReselected(tab: ActionBar.Tab?, ft: FragmentTransaction?) {
    }

    override fun onTabUnselected(tab: ActionBar.Tab?, ft: FragmentTransaction?) {
    }

    override fun onTabSelected(tab: ActionBar.Tab?, ft: FragmentTransaction?) {
        // A null tab falls back to the first page.
        vpInvoice.currentItem = tab?.position ?: 0
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
        // Selecting the tab raises onTabSelected, which sets the pager to the page it is already
        // on; that does not raise onPageSelected again, so the two listeners do not loop.
        supportActionBar?.setSelectedNavigationItem(position)
        if (position == 1) {
            // The preview is reloaded on every visit to page 1, not only the first.
            webView.loadData(htmlText, "text/html", "UTF-8")
        }
    }

    // Static markup shown in the preview; it holds no invoice data, and loadData gives its
    // relative image path no base URL to resolve against.
    val htmlText : String = "<HTML>\n" +
            "\n" +
            "<HEAD>\n" +
            "\n" +
            "<TITLE>Your Title Here</TITLE>\n" +
            "\n" +
            "</HEAD>\n" +
            "\n" +
            "<BODY BGCOLOR=\"FFFFFF\">\n" +
            "\n" +
            "<CENTER><IMG SRC=\"clouds.jpg\" ALIGN=\"BOTTOM\"> </CENTER>\n" +
            "\n" +
            "<HR>\n" +
            "\n" +
            "<a href=\"http://somegreatsite.com\">Link Name</a>\n" +
            "\n" +
            "is a link to another nifty site\n" +
            "\n" +
            "<H1>This is a Header</H1>\n" +
            "\n" +
            "<H2>This is a Medium Header</H2>\n" +
            "\n" +
            "Send me mail at <a href=\"mailto:support@yourcompany.com\">\n" +
            "\n" +
            "support@yourcompany.com</a>.\n" +
            "\n" +
            "<P> This is a new paragraph!\n" +
            "\n" +
            "<P> <B>This is a new paragraph!</B>\n" +
            "\n" +
            "<BR> <B><I>This is a new sentence without a paragraph break, in bold italics.</I></B>\n" +
            "\n" +
            "<HR>\n" +
            "\n" +
            "</BODY>\n" +
            "\n" +
            "</HTML>"
}
