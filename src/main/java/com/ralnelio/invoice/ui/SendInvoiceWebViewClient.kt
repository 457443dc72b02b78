/*
 * Fills a loaded invoice HTML template in a WebView with client, business, payment and line-item
 * data, then offers ways to share it. When the page finishes loading, onPageFinished reads the
 * invoice and the shared business settings held in Constants. It formats money values with the
 * business currency symbol and writes each value into a page element by id, running a javascript:
 * URL through loadUrl for each one. Attachments and product lines are added one per loop pass.
 * Finally it hides the activity's loading state and opens a popup whose choices are handled by
 * ShareMenuItemListener.
 */
package com.ralnelio.invoice.ui

import android.util.Log
import android.view.Menu
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.PopupMenu
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Invoice
import java.net.URLEncoder

/**
 * Holds the activity so it can read strings, find the send anchor and hide loading. The invoice
 * may be null here, but the popup step at the end needs it non-null.
 */
class SendInvoiceWebViewClient internal constructor(val activity: AddInvoiceActivity,
                                                    val invoice: Invoice?,
                                                    val wvInvoicePreview: WebView):WebViewClient() {
    /**
     * Runs after the template has loaded, so the ids targeted below already exist in the page.
     */
    override fun onPageFinished(web: WebView, url: String) {

        var clientName = invoice?.client?.name ?: ""
        var clientPhone = invoice?.client?.number ?: ""
        var clientEmail = invoice?.client?.email ?: ""
        var clientAddress = invoice?.client?.address ?: ""
        var invoiceNumber = "Invoice No. : Invoice ${invoice?.invoice_number}"
        var invoiceDate = invoice?.invoice_date
        var invoiceDueDate = "Due Date: ${invoice?.due_date}"
        var businessName = Constants.business?.name
        var businessPhone = Constants.business?.number
        var businessEmail = Constants.business?.email
        var businessWebsite = Constants.business?.website
        var businessAddOne = Constants.business?.address1
        var businessAddTwo = Constants.business?.address2
        // The currency symbol comes from the Constants.currencies map, keyed by the business
        // currency. The same prefix is built for subtotal, discount, tax, total and each rate.
        var subTotal = "${Constants.currencies?.get(Constants.business?.currency)} ${invoice?.subtotal}"
        // The discount is stored as a percentage of the subtotal. For example, discount 10 with
        // subtotal 250 gives 25.0, which is shown as "25.00".
        var discountAmount = (invoice?.discount.toString().toFloat()*invoice?.subtotal.toString().toFloat())/100
        val formattedDiscount = "%.2f".format(discountAmount)
        var discount = "${Constants.currencies?.get(Constants.business?.currency)} $formattedDiscount"
        var tax = "${Constants.currencies?.get(Constants.business?.currency)} ${invoice?.tax}"
        var total = "${Constants.currencies?.get(Constants.business?.currency)} ${invoice?.total}"
        var note = invoice?.notes ?: ""
        var terms = invoice?.terms ?: ""
        val logo = Constants.business?.logo ?: ""
        // The logo and signature values are URL-encoded with UTF-8 before being placed into each
        // image's src below.
        val encodedLogo = URLEncoder.encode(logo, "utf-8")
        val signature = Constants.business?.signature ?: ""
        val encodedSignature = URLEncoder.encode(signature, "utf-8")
        Log.e("myLogo",encodedLogo)
        // With `?: true`, a null invoice or a null flag still shows this payment block. The cheque
        // and bank checks below behave the same way.
        if (invoice?.isPaypal ?:true){
            var paypalDetails = "Paypal: ${Constants.business?.paypal}"
            web.loadUrl("javascript:(function(){document.getElementById('paypal').innerHTML = '${text(paypalDetails)}';})()")
        }
        if (invoice?.isCheque ?:true){
            var checkDetails = "Cheque Name: ${Constants.business?.check}"
            web.loadUrl("javascript:(function(){document.getElementById('check').innerHTML = '${text(checkDetails)}';})()")
        }
        // The "Powered by" watermark is written only when the user is not a premium member.
        if (!Constants.IS_PREMIUM_MEMBER){
            val watermark = "Powered by " + activity.getString(R.string.app_name)
            web.loadUrl("javascript:(function(){document.getElementById('watermark').innerHTML = '$watermark';})()")
        }
        if (invoice?.isBank ?:true){
            var myBank = "Bank: ${Constants.business?.bank}"
            var myBankName = "Bank Branch: ${Constants.business?.bankname}"
            var myBankCode = "Bank Code: ${Constants.business?.bankcode}"
            var myBankAccNumber = "Account No.: ${Constants.business?.accountnumber}"
            web.loadUrl("javascript:(function(){document.getElementById('bank').innerHTML = '${text(myBank)}';})()")
            web.loadUrl("javascript:(function(){document.getElementById('bankName').innerHTML = '${text(myBankName)}';})()")
            web.loadUrl("javascript:(function(){document.getElementById('bankCode').innerHTML = '${text(myBankCode)}';})()")
            web.loadUrl("javascript:(function(){document.getElementById('accountNumber').innerHTML = '${text(myBankAccNumber)}';})()")
        }
        // The image sources are set before the text fields, using the encoded values from above.
        web.loadUrl("javascript:(function(){document.getElementById('logoImage').src = '$encodedLogo'})()")
        web.loadUrl("javascript:(function(){document.getElementById('signature').src = '$encodedSignature'})()")
        web.loadUrl("javascript:(function(){document.getElementById('clientName').innerHTML = '${text(clientName)}';})()")
        web.loadUrl("javascript:(function(){document.getElementById('clientPhone').innerHTML = '${text(clientPhone)}';})()")
        web.loadUrl("javascript:(function(){document.getElementById('clientEmail').innerHTML = '${text(clientEmail)}';})()")
        web.loadUrl("javascript:(function(){document.getElementById('clientAddress').innerHTML = '${text(clientAddress)}';})()")
        web.loadUrl("javascript:(function(){document.getElementById('invoiceNumber').innerHTML = '${text(invoiceNumber)}';})()")
        web.loadUrl("javascript:(function(){document.getElementById('invoiceDate').innerHTML = '${text(invoiceDate)}';})()")
        web.loadUrl("javascript:(function(){document.getElementById('invoiceDue').innerHTML = '${text(invoiceDueDate)}';})()")
        web.loadUrl("javascript:(function(){document.getElementById('businessName').innerHTML = '${text(businessName)}';})()")
        web.loadUrl("javascript:(function(){document.getElementById('businessPhone').innerHTML = '${text(businessPhone)}';})()")
        web.loadUrl("javascript:(function(){document.getElementById('businessEmail').innerHTML = '${text(businessEmail)}';})()")
        web.loadUrl("javascript:(function(){document.getElementById('businessWebsite').innerHTML = '${text(businessWebsite)}';})()")
        web.loadUrl("javascript:(function(){document.getElementById('businessAddOne').innerHTML = '${text(businessAddOne)}';})()")
        web.loadUrl("javascript:(function(){document.getElementById('businessAddTwo').innerHTML = '${text(businessAddTwo)}';})()")
        web.loadUrl("javascript:(function(){document.getElementById('subTotal').innerHTML = '$subTotal';})()")
        web.loadUrl("javascript:(function(){document.getElementById('discount').innerHTML = '$discount';})()")
        web.loadUrl("javascript:(function(){document.getElementById('tax').innerHTML = '$tax';})()")
        web.loadUrl("javascript:(function(){document.getElementById('total').innerHTML = '$total';})()")
        // The "Note:" label is filled only when there is note text, so an empty note leaves both
        // elements untouched. Terms follow the same rule.
        if (!note.isNullOrEmpty()){
            web.loadUrl("javascript:(function(){document.getElementById('noteId').innerHTML = 'Note:';})()")
            web.loadUrl("javascript:(function(){document.getElementById('note').innerHTML = '${text(note)}';})()")
        }
        if (!terms.isNullOrEmpty()){
            web.loadUrl("javascript:(function(){document.getElementById('termsId').innerHTML = 'Terms & Conditions:';})()")
            web.loadUrl("javascript:(function(){document.getElementById('terms').innerHTML = '${text(terms)}';})()")
        }
        // The range runs from 0 to size − 1, so a null or empty attachment list gives 0..-1 and no
        // passes. For each attachment, genDivs in the page receives the total count, the index,
        // the name and the encoded path.
        for (i in 0..(invoice?.attachments?.size ?: 0)-1 ) {
            val size = invoice?.attachments?.size ?: 0
            val attchmentName = invoice?.attachments?.get(i)?.attchmentName
            val attachmentPath = invoice?.attachments?.get(i)?.attachmentPath
            val encodedPath = URLEncoder.encode(attachmentPath, "utf-8")
           web.loadUrl("javascript:(genDivs('"+size+"','"+i+"', '"+js(attchmentName)+"','"+encodedPath+"'))()")

        }

        // Each product's unit count is read from listUnits at the same index, so listUnits must
        // have at least as many entries as listProductIds.
        for (i in 0..(invoice?.listProductIds?.size ?: 0)-1) {


            var name = invoice?.listProductIds?.get(i)?.name ?: ""
            var unit = invoice?.listUnits?.get(i) ?: ""
            var rate = "${Constants.currencies?.get(Constants.business?.currency)} ${invoice ?.listProductIds?.get(i)?.cost}" ?: ""
                 // The line total is cost times units. For example, cost 12.5 and 3 units gives
                 // 37.5, which is formatted as "37.50".
                 var lineTotal = (invoice?.listProductIds?.get(i)?.cost.toString().toFloat() * invoice?.listUnits?.get(i).toString().toInt())
            val  mirzaaas = "%.2f".format(lineTotal)
            val total = "${Constants.currencies?.get(Constants.business?.currency)} $mirzaaas"

            // Appends a row at the end of myTable with four cells: name, units, rate and line
            // total. Rows appear in list order.
            web.loadUrl("javascript:(function(){var table = document.getElementById('myTable'); var row = table.insertRow(table.rows.length);  var cell1 = row.insertCell(0); var cell2 = row.insertCell(1); var cell3 = row.insertCell(2); var cell4 = row.insertCell(3); cell1.innerHTML = '${text(name)}'; cell2.innerHTML = '${text(unit)}'; cell3.innerHTML = '$rate'; cell4.innerHTML = '$total';})()")
        }
        // Loading is hidden only after every script above has been queued.
        activity.hideLoading()
        // The popup is anchored to the tvSend view. Items 1 to 3 share the order value 1, so they
        // appear in the order they are added.
        val popupMenu = PopupMenu(activity, activity.findViewById(R.id.tvSend))
        popupMenu.menu.add(Menu.NONE, 1, 1, "Send via Email")
        popupMenu.menu.add(Menu.NONE, 2, 1, "Share as PDF")
        popupMenu.menu.add(Menu.NONE, 3, 1, "Share as Text Message")
        popupMenu.show()
        // Attaching the listener after show still takes effect, since clicks arrive later. The
        // invoice is forced non-null at this point.
        popupMenu.setOnMenuItemClickListener(ShareMenuItemListener(activity, invoice!!, wvInvoicePreview))
    }
}
