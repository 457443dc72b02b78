/*
 * Fills an estimate preview page in a WebView once it has loaded, then offers ways to send it.
 * onPageFinished reads client and estimate values plus business details from the shared Constants
 * object, and builds money strings prefixed with a currency symbol. It pushes each value into an
 * element by id through a sequence of javascript: URLs, passing free text through text() so it is
 * HTML-encoded and quote-escaped. Attachments go to the page's genDivs function and product lines
 * are appended to myTable. Once the page is filled, it hides the activity's loader and shows a
 * popup menu anchored at tvSend, handled by SendEstimateMenuListener.
 */
package com.ralnelio.invoice.ui

import android.text.TextUtils
import android.view.Menu
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.appcompat.widget.PopupMenu

import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Estimate

import java.net.URLEncoder

// Escapes a value so it can be placed inside a single-quoted JavaScript string literal.
internal fun js(value: Any?): String =
    value.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

// Encodes a plain-text value as HTML and then escapes it for a single-quoted JavaScript string literal.
internal fun text(value: Any?): String = js(TextUtils.htmlEncode(value.toString()))

/**
 * Holds the activity, used for strings, views and the loader, plus the estimate to render and the
 * preview WebView.
 */
class SendEstimateWebViewClient(val activity: AddEstimateActivity, val estimate: Estimate?, val wvInvoicePreview: WebView) : WebViewClient() {

    override fun onPageFinished(
        view: WebView,
        url: String
    ) {
        // Each client field falls back to an empty string when the estimate, its client or the
        // field itself is null.
        val clientName = estimate?.client?.name ?: ""
        val clientPhone = estimate?.client?.number ?: ""
        val clientEmail = estimate?.client?.email ?: ""
        val clientAddress = estimate?.client?.address ?:""

        // The estimate number is interpolated directly, so a null number shows as the text null.
        val invoiceNumber = "Estimate No. : Estimate ${estimate?.estimate_number}"
        val invoiceDate = estimate?.estimate_date
        // The due-date element is always set to an empty string.
        val invoiceDueDate = ""

        val businessName = Constants.business?.name
        val businessPhone = Constants.business?.number
        val businessEmail = Constants.business?.email
        val businessWebsite = Constants.business?.website
        val businessAddressOne = Constants.business?.address1
        val businessAddressTwo = Constants.business?.address2

        // Each amount is prefixed with the symbol looked up in Constants.currencies under the
        // business currency key; a missing entry prints as null.
        val subTotal = "${Constants.currencies?.get(Constants.business?.currency)} ${estimate?.subtotal}"
        // Discount is a percentage of the subtotal: discount 10 and subtotal 250 give 10*250/100 =
        // 25.00, formatted to two decimals in the default locale.
        val discount = "${Constants.currencies?.get(Constants.business?.currency)} " + String.format("%.2f", estimate?.discount.toString().toFloat()*estimate?.subtotal.toString().toFloat()/100)
        val tax = "${Constants.currencies?.get(Constants.business?.currency)} ${estimate?.tax}"
        val total = "${Constants.currencies?.get(Constants.business?.currency)} ${estimate?.total}"

        val note = estimate?.notes
        val terms = estimate?.terms
        // Logo and signature are URL-encoded as UTF-8 before going into the src assignments; a
        // null value becomes an empty string.
        val logo = URLEncoder.encode(Constants.business?.logo ?: "", "utf-8")
        val logoSign = URLEncoder.encode(Constants.business?.signature ?: "", "utf-8")

        // Each loadUrl runs a separate javascript: snippet against the loaded page; if an id is
        // absent from the page, only that snippet fails.
        view.loadUrl("javascript:(function(){document.getElementById('logoImage').src = '$logo'})()")
        view.loadUrl("javascript:(function(){document.getElementById('signature').src = '$logoSign'})()")
        view.loadUrl("javascript:(function(){document.getElementById('clientName').innerHTML = '${text(clientName)}';})()")
        view.loadUrl("javascript:(function(){document.getElementById('clientPhone').innerHTML = '${text(clientPhone)}';})()")
        view.loadUrl("javascript:(function(){document.getElementById('clientEmail').innerHTML = '${text(clientEmail)}';})()")
        view.loadUrl("javascript:(function(){document.getElementById('clientAddress').innerHTML = '${text(clientAddress)}';})()")
        view.loadUrl("javascript:(function(){document.getElementById('invoiceNumber').innerHTML = '${text(invoiceNumber)}';})()")
        view.loadUrl("javascript:(function(){document.getElementById('invoiceDate').innerHTML = '${text(invoiceDate)}';})()")
        view.loadUrl("javascript:(function(){document.getElementById('invoiceDue').innerHTML = '$invoiceDueDate';})()")
        view.loadUrl("javascript:(function(){document.getElementById('businessName').innerHTML = '${text(businessName)}';})()")
        view.loadUrl("javascript:(function(){document.getElementById('businessPhone').innerHTML = '${text(businessPhone)}';})()")
        view.loadUrl("javascript:(function(){document.getElementById('businessEmail').innerHTML = '${text(businessEmail)}';})()")
        view.loadUrl("javascript:(function(){document.getElementById('businessWebsite').innerHTML = '${text(businessWebsite)}';})()")
        view.loadUrl("javascript:(function(){document.getElementById('businessAddOne').innerHTML = '${text(businessAddressOne)}';})()")
        view.loadUrl("javascript:(function(){document.getElementById('businessAddTwo').innerHTML = '${text(businessAddressTwo)}';})()")
        view.loadUrl("javascript:(function(){document.getElementById('subTotal').innerHTML = '$subTotal';})()")
        view.loadUrl("javascript:(function(){document.getElementById('discount').innerHTML = '$discount';})()")
        view.loadUrl("javascript:(function(){document.getElementById('tax').innerHTML = '$tax';})()")
        view.loadUrl("javascript:(function(){document.getElementById('total').innerHTML = '$total';})()")
        // The note and terms headings and bodies are written only when the text is non-null and
        // non-empty, so blank sections keep the template's content.
        if (!note.isNullOrEmpty()) {
            view.loadUrl("javascript:(function(){document.getElementById('noteId').innerHTML = 'Note:';})()")
            view.loadUrl("javascript:(function(){document.getElementById('note').innerHTML = '${text(note)}';})()")
        }
        if (!terms.isNullOrEmpty()) {
            view.loadUrl("javascript:(function(){document.getElementById('termsId').innerHTML = 'Terms & Conditions:';})()")
            view.loadUrl("javascript:(function(){document.getElementById('terms').innerHTML = '${text(terms)}';})()")
        }
        // Users who are not premium members get a watermark naming the app.
        if (!Constants.IS_PREMIUM_MEMBER) {
            view.loadUrl("javascript:(function(){document.getElementById('watermark').innerHTML = '${"Powered by ${activity.getString(R.string.app_name)}"}';})()")
        }

        // With no attachments the range is 0..-1, so the body never runs; genDivs receives the
        // total count, the index, the JS-escaped name and the URL-encoded path.
        for (i in 0..((estimate?.attachments?.size ?: 0) - 1)) {
            view.loadUrl("javascript:(genDivs('${estimate?.attachments?.size ?: 0}','${i}', '${js(estimate?.attachments?.get(i)?.attchmentName)}','${URLEncoder.encode(estimate?.attachments?.get(i)?.attachmentPath, "utf-8")}'))()")
        }

        // Products and quantities are paired by index, so listUnits must line up with
        // listProductIds; a missing quantity shows as empty.
        for(i in 0..((estimate?.listProductIds?.size ?: 0) - 1)) {
            val name = estimate?.listProductIds?.get(i)?.name ?: ""
            val quantity = estimate?.listUnits?.get(i) ?: ""
            val unitCost = "${Constants.currencies?.get(Constants.business?.currency)} ${estimate?.listProductIds?.get(i)?.cost}"
            // Line total is cost times quantity parsed as an integer: cost 12.5 and quantity 3
            // give 37.50.
            val totalCost = "${Constants.currencies?.get(Constants.business?.currency)} " + String.format("%.2f", estimate?.listProductIds?.get(i)?.cost.toString().toFloat()*estimate?.listUnits?.get(i).toString().toInt())

            // Appends one row at the end of myTable with cells for name, quantity, unit cost and
            // line total.
            view.loadUrl("javascript:(function(){var table = document.getElementById('myTable'); var row = table.insertRow(table.rows.length);  var cell1 = row.insertCell(0); var cell2 = row.insertCell(1); var cell3 = row.insertCell(2); var cell4 = row.insertCell(3); cell1.innerHTML = '${text(name)}'; cell2.innerHTML = '${text(quantity)}'; cell3.innerHTML = '$unitCost'; cell4.innerHTML = '$totalCost';})()")
        }
        // Called after every snippet has been issued, so the loader stays up while the page is
        // filled.
        activity.hideLoading()

        // Menu item ids 1 to 3 distinguish the email, PDF and text-message choices.
        val ivSend:ImageView = activity.findViewById(R.id.tvSend)
        val popup = PopupMenu(activity, ivSend)

        popup.menu.add(Menu.NONE, 1, 1, "Send via Email")
        popup.menu.add(Menu.NONE, 2, 1, "Share as PDF")
        popup.menu.add(Menu.NONE, 3, 1, "Share as Text Message")

        popup.show()

        // The listener receives this client, giving it access to the activity, estimate and
        // WebView held here.
        popup.setOnMenuItemClickListener(SendEstimateMenuListener(this))
    }
}
