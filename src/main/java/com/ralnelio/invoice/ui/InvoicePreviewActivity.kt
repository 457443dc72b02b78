/*
 * Shows an invoice, passed in as Gson JSON, by loading a bundled HTML template into a WebView and
 * filling its elements through javascript: URLs once the page has finished loading. A popup on the
 * share icon picks one of four actions. After storage permission is granted, share renders the
 * WebView into a PDF file and sends it to a save dialog, a share chooser, or an upload to Firebase
 * Storage. An uploaded file leads either to a plain-text share of its download URL or to two
 * Firestore writes that record and queue an HTML email. The shareAs field carries the chosen
 * action across the permission request, and sharedPdfPath holds the path of a shared file for
 * onActivityResult.
 */
package com.ralnelio.invoice.ui

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.print.PdfView
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.PopupMenu
import androidx.core.app.ActivityCompat
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Invoice
import com.ralnelio.invoice.modals.Item
import kotlinx.android.synthetic.main.activity_invoice_preview.*
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class InvoicePreviewActivity : BaseActivity() {

    /**
     * Set in onCreate before the template loads, because onPageFinished, share and
     * onRequestPermissionsResult all read it; as a lateinit, any read before that assignment
     * throws UninitializedPropertyAccessException.
     */
    lateinit var invoice: Invoice
    /**
     * Holds "SAVE", "EMAIL", "PDF" or "TEXT" from the last popup choice. It is kept as a field so
     * onRequestPermissionsResult can resume the same action after the system permission dialog
     * returns.
     */
    var shareAs: String = ""
    /**
     * Written only by sharePDF, just before the chooser starts, and read only by onActivityResult.
     */
    var sharedPdfPath: String =""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_preview)

        // default VM policy, so file:// URIs can be handed to other apps
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        supportActionBar?.hide()

        ivBack.setOnClickListener { onBackPressed() }

        // The caller must supply the invoice serialized as JSON under the "invoiceGson" extra.
        invoice = Gson().fromJson(intent.getStringExtra("invoiceGson"), Invoice::class.java)

        // JavaScript must be on because every field below is filled by a javascript: URL, and
        // attachments call the page's genDivs function.
        wvInvoicePreview.settings.javaScriptEnabled = true
        wvInvoicePreview.settings.domStorageEnabled = true
        wvInvoicePreview.settings.loadWithOverviewMode = true
        wvInvoicePreview.settings.useWideViewPort = true
        wvInvoicePreview.settings.setSupportZoom(true)
        wvInvoicePreview.settings.builtInZoomControls = true
        wvInvoicePreview.settings.displayZoomControls = false
        wvInvoicePreview.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        wvInvoicePreview.isScrollbarFadingEnabled = false

        // The matching hideLoading runs at the end of onPageFinished, so the spinner covers the
        // template until every value has been injected.
        showLoading()

        // The client is attached before showPreview calls loadUrl, so onPageFinished fires for the
        // template load.
        wvInvoicePreview.webViewClient = object : WebViewClient() {

            // Each value goes into a single-quoted JavaScript string literal. Text passes through
            // jsText first, so quotes or markup in user data cannot end the literal. Each loadUrl
            // runs as its own script, queued in call order.
            override fun onPageFinished(view: WebView, url: String) {

                val client_name = invoice.client?.name ?: ""
                val client_phone = invoice.client?.number ?: ""
                val client_email = invoice.client?.email ?: ""
                val client_address = invoice.client?.address ?: ""
                val invoice_number = "Invoice No. : Invoice " + invoice.invoice_number
                val invoice_date = invoice.getInvoice_date().toString()
                val invoice_due_date = "Due Date: " + invoice.getDue_date().toString()
                val business_name = Constants.business?.name
                val business_phone = Constants.business?.number
                val business_email = Constants.business?.email
                val business_website = Constants.business?.website
                val business_address_one = Constants.business?.address1
                val business_address_two = Constants.business?.address2
                // Looks up the currency text for the business's currency code. If the map, the
                // business or the entry is null, Kotlin's String?.plus writes the text "null" in
                // front of every amount built from it.
                val currency = Constants.currencies?.get(Constants.business?.currency)
                val sub_total :String = currency + " " + invoice.subtotal
                // Both values go through toString().toFloat(), so they must read as numbers; a
                // non-numeric or null value throws NumberFormatException. Example: discount 10 and
                // subtotal 250 give 10 × 250 / 100 = 25.0, formatted as "25.00".
                val discount_percentage = invoice.discount.toString().toFloat()
                val subtotal = invoice.subtotal.toString().toFloat()
                val percentFigure = (discount_percentage * subtotal) / 100
                // String.format uses the default locale, so some locales print a comma as the
                // decimal separator, for example "25,00".
                val percent = String.format("%.2f",percentFigure)
                val discount : String = currency + " " + percent
                val tax : String = currency + " " + invoice.tax.toString()
                val total : String = currency + " " + invoice.total.toString()
                val notes :String? = invoice.notes
                val terms :String? = invoice.terms
                // The logo and signature are URL-encoded instead of passed through jsText.
                // URLEncoder turns a quote into %27, which also keeps these src values inside
                // their JavaScript literal.
                val logo_image : String = URLEncoder.encode(Constants.business?.logo ?: "", "utf-8")
                val signature : String = URLEncoder.encode(Constants.business?.signature ?: "","utf-8")

                // The payment blocks are written only when their flag is exactly true, so a null
                // flag counts as off and the template's element keeps its original content.
                if(invoice.isPaypal == true) {
                    view.loadUrl("javascript:(function(){document.getElementById('paypal').innerHTML = '" + jsText("Paypal: ${Constants.business?.paypal}") + "';})()")
                }
                if(invoice.isCheque == true) {
                    view.loadUrl("javascript:(function(){document.getElementById('check').innerHTML = '" + jsText("Cheque Name: ${Constants.business?.check}") + "';})()")
                }
                if(invoice.isBank == true) {
                    view.loadUrl("javascript:(function(){document.getElementById('bank').innerHTML = '" + jsText("Bank: ${Constants.business?.bank}") + "';})()")
                    view.loadUrl("javascript:(function(){document.getElementById('bankName').innerHTML = '" + jsText("Bank Branch: ${Constants.business?.bankname}") + "';})()")
                    view.loadUrl("javascript:(function(){document.getElementById('bankCode').innerHTML = '" + jsText("Bank Code: ${Constants.business?.bankcode}") + "';})()")
                    view.loadUrl("javascript:(function(){document.getElementById('accountNumber').innerHTML = '" + jsText("Account No.: ${Constants.business?.accountnumber}") + "';})()")
                }

                view.loadUrl("javascript:(function(){document.getElementById('logoImage').src = '" + logo_image + "'})()")
                view.loadUrl("javascript:(function(){document.getElementById('signature').src = '" + signature + "'})()")

                view.loadUrl("javascript:(function(){document.getElementById('clientName').innerHTML = '" + jsText(client_name) + "';})()")
                view.loadUrl("javascript:(function(){document.getElementById('clientPhone').innerHTML = '" + jsText(client_phone) + "';})()")
                view.loadUrl("javascript:(function(){document.getElementById('clientEmail').innerHTML = '" + jsText(client_email) + "';})()")
                view.loadUrl("javascript:(function(){document.getElementById('clientAddress').innerHTML = '" + jsText(client_address) + "';})()")

                view.loadUrl("javascript:(function(){document.getElementById('invoiceNumber').innerHTML = '" + jsText(invoice_number) + "';})()")
                view.loadUrl("javascript:(function(){document.getElementById('invoiceDate').innerHTML = '" + jsText(invoice_date) + "';})()")
                view.loadUrl("javascript:(function(){document.getElementById('invoiceDue').innerHTML = '" + jsText(invoice_due_date) + "';})()")

                view.loadUrl("javascript:(function(){document.getElementById('businessName').innerHTML = '" + jsText(business_name) + "';})()")
                view.loadUrl("javascript:(function(){document.getElementById('businessPhone').innerHTML = '" + jsText(business_phone) + "';})()")
                view.loadUrl("javascript:(function(){document.getElementById('businessEmail').innerHTML = '" + jsText(business_email) + "';})()")
                view.loadUrl("javascript:(function(){document.getElementById('businessWebsite').innerHTML = '" + jsText(business_website) + "';})()")
                view.loadUrl("javascript:(function(){document.getElementById('businessAddOne').innerHTML = '" + jsText(business_address_one) + "';})()")
                view.loadUrl("javascript:(function(){document.getElementById('businessAddTwo').innerHTML = '" + jsText(business_address_two) + "';})()")

                view.loadUrl("javascript:(function(){document.getElementById('subTotal').innerHTML = '" + jsText(sub_total) + "';})()")
                view.loadUrl("javascript:(function(){document.getElementById('discount').innerHTML = '" + jsText(discount) + "';})()")
                view.loadUrl("javascript:(function(){document.getElementById('tax').innerHTML = '" + jsText(tax) + "';})()")
                view.loadUrl("javascript:(function(){document.getElementById('total').innerHTML = '" + jsText(total) + "';})()")

                // The heading and body for notes, and below them for terms, are written only for
                // non-empty text; otherwise both elements keep the template's content.
                if (notes != null && notes != "") {
                    view.loadUrl("javascript:(function(){document.getElementById('noteId').innerHTML = 'Note:';})()")
                    view.loadUrl("javascript:(function(){document.getElementById('note').innerHTML = '" + jsText(notes) + "';})()")
                }
                if (terms != null && terms != "") {
                    view.loadUrl("javascript:(function(){document.getElementById('termsId').innerHTML = 'Terms & Conditions:';})()")
                    view.loadUrl("javascript:(function(){document.getElementById('terms').innerHTML = '" + jsText(terms) + "';})()")
                }

                // Non-premium users get a "Powered by" line with the app name in the watermark
                // element.
                if (!Constants.IS_PREMIUM_MEMBER) {
                    view.loadUrl("javascript:(function(){document.getElementById('watermark').innerHTML = '" + "Powered by " + getString(R.string.app_name) + "';})()");
                }

                // attchment
                val size = invoice.attachments?.size ?: 0

                // For each attachment, the page's genDivs receives the total count, the index, the
                // escaped name and the URL-encoded path, so the page can build one block per
                // attachment.
                for (i in 0 until size) {

                    val name = invoice.attachments?.get(i)?.attchmentName
                    val attachment = invoice.attachments?.get(i)?.attachmentPath

                    val contentImage = URLEncoder.encode(attachment ,"utf-8")
                    view.loadUrl("javascript:(genDivs('" + size + "','"+ i +"', '"+ jsText(name) + "'" + ",'" + contentImage + "'))()")

                }

                //attachment ends here

                val listProductIds :List<Item>? = invoice.listProductIds
                val listUnits :List<String>? = invoice.listUnits
                // Rows come from the product list, and listUnits is read at the same index, so the
                // two lists are parallel: the unit count at i belongs to product i.
                val listSize : Int = listProductIds?.size ?: 0

                for (i in 0 until listSize) {
                    var productName : String? =listProductIds?.get(i)?.name

                    if(productName == null){
                        productName = ""
                    }

                    // A missing unit list or entry shows as empty text in the units cell.
                    val units :String? = listUnits?.get(i) ?: ""
                    val price : String? = listProductIds?.get(i)?.cost.toString()
                    val pricesWithCurrency : String = currency + " " + price
                    // The line total is unit price × units, with units parsed as an Int. For
                    // example, a cost of 12.5 and units "3" give 37.5, shown as "37.50". A
                    // fractional or missing unit count throws NumberFormatException.
                    val totalPrice = price.toString().toFloat() * listUnits?.get(i).toString().toInt()
                    val calculatedTotal = String.format("%.2f",totalPrice)

                    // Appends one row at the end of myTable with four cells: name, units, unit
                    // price with currency, and line total with currency. All four pass through
                    // jsText.
                    val addRow: String = "javascript:(function(){var table = document.getElementById('myTable'); var row = table.insertRow(table.rows.length);  var cell1 = row.insertCell(0); var cell2 = row.insertCell(1); var cell3 = row.insertCell(2); var cell4 = row.insertCell(3); cell1.innerHTML = '" + jsText(productName) + "'; cell2.innerHTML = '" + jsText(units) + "'; cell3.innerHTML = '" + jsText(pricesWithCurrency) + "'; cell4.innerHTML = '" + jsText(currency + " " + calculatedTotal) + "';})()"
                    view.loadUrl(addRow)
                }

                // This runs once every fill script has been queued.
                hideLoading()
            }
        }
        // The template is loaded only after the client is in place; showPreview may first show a
        // retry dialog when offline.
        showPreview()

        ivShare.setOnClickListener {

            // The item ids 0 to 3 set here are what the when below maps to the action strings.
            val popup = PopupMenu(this@InvoicePreviewActivity, ivShare)

            popup.menu.add(Menu.NONE, 0, 1, "Save as PDF")
            popup.menu.add(Menu.NONE, 1, 1, "Send via Email")
            popup.menu.add(Menu.NONE, 2, 1, "Share as PDF")
            popup.menu.add(Menu.NONE, 3, 1, "Share as Text")

            popup.show()

            popup.setOnMenuItemClickListener { item ->

                shareAs = when (item.itemId) {
                    0 -> "SAVE"
                    1 -> "EMAIL"
                    2 -> "PDF"
                    3 -> "TEXT"
                    else -> "TEXT"
                }

                // When permission is already held, the action runs at once. Otherwise the request
                // is made, and onRequestPermissionsResult calls share with the stored shareAs once
                // every permission is granted.
                if (hasPermissions(this@InvoicePreviewActivity, *Constants.STORAGE_PERMISSION)) {
                    share(shareAs, invoice)
                } else {
                    ActivityCompat.requestPermissions(
                        this@InvoicePreviewActivity, Constants.STORAGE_PERMISSION,
                        Constants.STORAGE_PERMISSION_REQUEST_CODE
                    )
                }

                // Returning true marks the click as handled.
                true
            }
        }
    }

    private fun jsText(value: Any?): String {
        val html = TextUtils.htmlEncode(value.toString())
        val sb = StringBuilder()
        for (c in html) {
            if (Character.isLetterOrDigit(c) || c == ' ') {
                sb.append(c)
            } else {
                sb.append("\\u").append(Integer.toHexString(c.toInt()).padStart(4, '0'))
            }
        }
        return sb.toString()
    }

    /**
     * Shown after a "SAVE" export. Open sends ACTION_VIEW with a file URI typed as PDF, Delete
     * removes the file and toasts only when delete reports success, and Cancel does nothing.
     */
    private fun openPdfFile(path: String) {

        val builder = AlertDialog.Builder(this)

        builder.setTitle("Invoice " + invoice.invoice_number)
        builder.setMessage("File saved successfully as Invoice " + invoice.invoice_number + ".pdf")

        builder.setPositiveButton("Open") { dialog, which ->
            val intent = Intent()

            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(Uri.fromFile(File(path)), "application/pdf")
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(intent)
        }

        builder.setNeutralButton("Delete") { dialog, which ->
            if (File(path).delete()) {
                showToast("Deleted Successfully")
            }
        }

        builder.setNegativeButton("Cancel") { dialog, which -> }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * The PDF goes to a folder named after the app under external storage, as "Invoice
     * <number>.pdf", so exporting the same invoice again reuses that name. Loading is hidden on
     * both success and failure.
     */
    internal fun share(shareAs: String, invoice: Invoice) {

        var destination = Environment.getExternalStorageDirectory().absolutePath + "/" + getString(R.string.app_name)

        val iFileName = "Invoice " + invoice.invoice_number + ".pdf"

        val dir = File(destination)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val file = File(dir, iFileName)

        showLoading()

        // The WebView and target file go to PdfView, and the success path is dispatched on
        // shareAs. "SAVE", and any value not matched below, ends in openPdfFile.
        PdfView.createWebPdfJob(this@InvoicePreviewActivity, wvInvoicePreview, file, iFileName, object : PdfView.Callback {
            override fun success(path: String) {
                hideLoading()
                if (shareAs == "EMAIL") {
                    sendMail(path, invoice, shareAs)
                } else if (shareAs == "PDF") {
                    sharePDF(path)
                } else if (shareAs == "TEXT") {
                    // A text share uploads with an empty email, since only the download URL is
                    // shared afterwards.
                    uploadPdf(path, invoice, shareAs, "")
                } else {
                    openPdfFile(path)
                }
            }

            override fun failure() {
                hideLoading()
            }
        })
    }

    /**
     * Asks for a recipient, prefilled with the client's email. On OK, the trimmed input must be
     * longer than four characters and match Patterns.EMAIL_ADDRESS before uploadPdf runs. Invalid
     * input only shows a toast, and the dialog closes either way.
     */
    fun sendMail(path: String, invoice: Invoice, shareAs: String) {

        Log.d("TAG", "storeSendMail "+Constants.USER_ID.toString()+" "+ Constants.payment_url +" "+Constants.business?.name+" "+Constants.business?.paypal+
                invoice.invoice_number+invoice.getInvoice_date().toString()+" "+Constants.business?.currency
                +" "+invoice.total+" "+"2.00")

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Send via Email")

        // The layout is inflated with a null parent because the dialog takes it through setView.
        val v = layoutInflater.inflate(R.layout.item_edit_text, null)

        val input = v.findViewById<EditText>(R.id.input)
        input.setText(invoice.client?.email)

        builder.setView(v)

        builder.setPositiveButton(R.string.ok) { dialogInterface, i ->
            val value = input.text.toString().trim()

            if (value.length > 4 && Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                uploadPdf(path, invoice, shareAs, value)
            } else {
                showToast("Invalid Email Address")
            }
        }

        builder.setNegativeButton(R.string.cancel) { dialogInterface, i -> dialogInterface.cancel() }

        builder.show()
    }

    /**
     * Starts two Firestore writes without waiting between them: a record under
     * SEND_EMAIL/<USER_ID>/email, and a mail document in the EMAIL collection. Loading is shown
     * once, and each listener hides it, so the first write to finish clears the spinner.
     */
    fun storeSendMail(fireStorePath: String, invoice: Invoice, email: String, uri: Uri) {

        showLoading()

        // The !! on business makes this throw NullPointerException before either write starts if
        // no business is set.
        val sendRecord = hashMapOf(
                "invoice_number" to invoice.invoice_number,
                "email_to" to email,
                "attachment" to fireStorePath,
                "paypal" to Constants.business!!.paypal,
                "date" to Timestamp(Date()),
                "status" to "init")

        // The document id is the invoice number plus the current time in the pattern
        // yyyy_MM_dd__HH_mm_ss. Two sends of one invoice within the same second share an id, and
        // set replaces the earlier record.
        FirebaseFirestore.getInstance().collection(Constants.SEND_EMAIL)
                .document(Constants.USER_ID.toString())
                .collection("email")
                .document(invoice.invoice_number+"_"+SimpleDateFormat("yyyy_MM_dd__HH_mm_ss").format(Calendar.getInstance().getTime()))
                .set(sendRecord)
                .addOnSuccessListener {
                    Log.d("TAG", "addOnSuccessListener "+it)
                    hideLoading()
                }
                .addOnFailureListener {
                    Log.d("TAG", "addOnFailureListener "+it)
                    showToast(it.message.toString())
                    hideLoading()
                }

        // Holds the payment button HTML, or an empty string when the button is left out.
        var addition: String

        // A missing or empty PayPal address leaves out the button.
        val paypalLength = Constants.business?.paypal?.length ?: 0

        val currencyCode = Constants.business?.currency

        val supportedCurrencies = listOf("AUD", "BRL", "CAD", "CHF", "CZK", "DKK", "EUR",
                "GBP", "HKD", "HUF", "IDR", "ILS", "JPY", "MXN", "MYR", "NOK", "NZD",
                "PHP", "PLN", "RUB", "SEK", "SGD", "TWD", "USD")

        // All three checks must pass. For example, "USD" with a non-empty paypal address adds the
        // button, while a code outside the list, such as "INR", leaves it out.
        if(paypalLength > 0 && currencyCode?.length!! > 0 && currencyCode in supportedCurrencies) {
            // Name, paypal address, invoice number and date pass through queryParam, while
            // currency, total and Constants.surcharge are inserted as they are.
            addition = "<a " +
                    "href = 'https://payment.sampleworks.example?" +
                    "name=${queryParam(Constants.business?.name)}" +
                    "&email=${queryParam(Constants.business?.paypal)}" +
                    "&invoice_id=${queryParam(invoice.invoice_number)}" +
                    "&invoice_date=${queryParam(invoice.invoice_date)}" +
                    "&amount_currency=${Constants.business?.currency}" +
                    "&amount=${invoice.total}" +
                    "&surcharge=${Constants.surcharge}" +
                    "' " +
                    "target = '_blank' " +
                    "style = 'padding: 10px 36px; background: #EEEEEE; border-radius: 600px; box-shadow: 0 1px 3px 0 rgba(0, 0, 0, 0.1), 0 1px 2px 0 rgba(0, 0, 0, 0.06)'>" +
                    "<img " +
                    "src = 'https://payment.sampleworks.example/img/paypal_button.png' alt='logo' style = 'width: auto; height: 24px;vertical-align: middle;'>" +
                    "</a>" +
                    "<br>"
        } else {
            addition = ""
        }

        // The email body uses inline styles, and invoice and business values are concatenated
        // straight into it. The amount line joins currency and total with no space, so "USD" and
        // 37.5 read "USD37.5".
        val subject = "Invoice from " + Constants.business?.name
        val content = "<body style = 'background-color: #F8F8F8; font-family: HelveticaNeue-Light,Helvetica Neue Light,Helvetica Neue,Helvetica,Arial,Lucida Grande,Sans-serif;'>" +
                "<div style = 'text-align: center; padding: 3em;'>" +
                "<div style = 'max-width:600px;margin-left:auto;margin-right:auto'>" +
                "<div>" +
                "<div style = 'border: 1px solid #dcdcdc;background-color:white;padding:4% 5%;'>" +
                "<a href = 'https://sampleworks.example/' target = '_blank'>" +
                "<img src = 'https://payment.sampleworks.example/img/logo-black.png' style = ''>" +
                "</a>" +
                "<p style = 'font-size: 36px; font-weight: bold;margin-bottom: 0px;color:#000000;'>Invoice Maker</p>" +
                "<p style = 'font-size: 15px;color:#707070;'>Invoice #" + invoice.invoice_number + " has been issued on " + invoice.getInvoice_date().toString() + "</p>" +
                "<p style = 'font-size: 26px; color:#333333; font-weight: bold; margin-bottom: 0px; margin-top: 30px;'>${Constants.business?.name}</p>" +
                "<p style = 'font-size: 15px; color:#000000; margin-top: 5px; margin-bottom: 30px;'>Paypal Address : <b>" + Constants.business?.paypal + "</b></p>" +
                "<p style = 'font-size: 22px; color:#333333; font-weight: normal; margin-bottom: 36px;'>Amount Due : <b>" + Constants.business?.currency+invoice.total + "</b></p>" +
                addition +
                "<br>" +
                "</div>" +
                "<div style = 'border-right:1px solid #dcdcdc;border-left:1px solid #dcdcdc;display:block;background-color:white;padding:4% 5%;color:#707070'>" +
                "<div style = 'display:block'>" +
                "<div " +
                "style = 'font-size:16px;" +
                "line-height:1.7;" +
                "border:1px solid #dcdcdc;" +
                "display:block;" +
                "background-color:#ebf8ff;" +
                "padding:2.5% 2.5%;" +
                "color:#5f5f5f;" +
                "border-radius:5px;" +
                "text-align: left'>" +
                "Thank you for your business." +
                "</div>" +
                "<br>" +
                "<p style = 'font-size:16px;line-height:1.7;text-align: left'>" +
                "Thank you,<br>" +
                "<b>Sample Works</b><br>" +
                "</p>" +
                "</div>" +
                "</div>" +
                "<div style = 'background:#eaeaea;border:1px solid #dcdcdc;display:block;padding:4% 5%;color:#5a5a5a;text-align:center'>" +
                "To contact Sample Works, you can reply to this email directly." +
                "</div>" +
                "</div>" +
                "</div>" +
                "</div>" +
                "</body>"

        // Holds exactly one attachment, the invoice PDF, addressed by the storage URL passed in as
        // fireStorePath.
        val attachmentList: MutableList<HashMap<String, Any?>> = mutableListOf()

        val mapAttachment = hashMapOf<String, Any?>(
                "filename" to "Invoice " + invoice.invoice_number + ".pdf",
                "path" to fireStorePath
        )
        attachmentList.add(mapAttachment)

        // The mail document nests subject, HTML body and attachments under "message", with the
        // recipient beside it under "to".
        val message = hashMapOf(
                "subject" to subject,
                "html" to content,
                "attachments" to attachmentList
        )

        val data = hashMapOf(
                "to" to email,
                "message" to message
        )
        // add gives the document an automatic id, so every send creates a new mail document.
        FirebaseFirestore.getInstance().collection(Constants.EMAIL)
                .add(data)
                .addOnSuccessListener {
                    Log.d("TAG", "addOnSuccessListener "+it)
                    showToast("Email Sent Successfully")
                    hideLoading()
                }
                .addOnFailureListener {
                    Log.d("TAG", "addOnFailureListener "+it)
                    showToast(it.message.toString())
                    hideLoading()
                }
    }

    /**
     * Shares the PDF as a file URI with the business's subject and message text. The path is
     * recorded before the chooser starts, so onActivityResult can remove the file afterwards.
     */
    fun sharePDF(path: String) {

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, Constants.business?.subject)
        intent.putExtra(Intent.EXTRA_TEXT, Constants.business?.message)
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
        intent.type = "application/pdf"
        sharedPdfPath = path
        startActivity(Intent.createChooser(intent, "Share By"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Runs for any request code and deletes whatever path sharedPdfPath holds.
        File(sharedPdfPath).delete()
    }

    /**
     * When offline, this shows a dialog that cannot be cancelled: Retry calls showPreview again,
     * and Cancel finishes the activity. When online, it loads the bundled template, which in turn
     * triggers onPageFinished.
     */
    private fun showPreview() {

        if (!isNetworkConnected()) {

            noInternetAlertBuilder()
                    .setPositiveButton(getString(R.string.retry)) { dialogInterface, i -> showPreview() }
                    .setNegativeButton(getString(R.string.cancel)) { dialogInterface, i -> finish() }
                    .setCancelable(false).create().show()

            return
        }

        wvInvoicePreview.loadUrl("file:///android_asset/invoice.html")
    }

    /**
     * Every entry in grantResults must be granted, and the request code must match, before the
     * stored action is resumed.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        var isAllGranted = true

        permissions.forEachIndexed { index, s ->
            if (grantResults[index] == PackageManager.PERMISSION_DENIED)
                isAllGranted = false
        }

        if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE && isAllGranted) {
            share(shareAs, invoice)
        }
    }

    /**
     * The home item goes back, and the event still passes to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home)
            onBackPressed()

        return super.onOptionsItemSelected(item)
    }

    /**
     * When offline, this offers Retry, which re-enters with the same arguments, and Cancel, which
     * leaves the local PDF in place. When online, the loading shown here is cleared by one of
     * uploadFile's listeners.
     */
    private fun uploadPdf(path: String, invoice: Invoice, shareAs: String, email: String) {

        if (!isNetworkConnected()) {

            noInternetAlertBuilder()
                    .setPositiveButton(getString(R.string.retry)) { dialogInterface, i -> uploadPdf(path, invoice, shareAs, email) }
                    .setNegativeButton(getString(R.string.cancel)) { dialogInterface, i -> }
                    .create()
                    .show()

            return
        }

        showLoading()

        val uri = Uri.fromFile(File(path))

        uploadFile(uri, invoice, shareAs, email)
    }

    /**
     * Uploads to <database>/<USER_ID>/invoices/Invoice <n>/Invoice <n>, so a later upload of the
     * same invoice number overwrites the earlier one. After the upload, the download URL is
     * requested and the local file is deleted whether or not that request succeeds. "EMAIL" then
     * goes to storeSendMail, and "TEXT" shares the URL as plain text.
     */
    private fun uploadFile(uri: Uri?, invoice: Invoice, shareAs: String, email: String) {

        val storage = Constants.firebaseStorage

        val refOne = storage.reference.child(Constants.database).child(Constants.USER_ID.toString()).child("invoices")
        val refTwo = refOne.child("Invoice " + invoice.invoice_number).child("Invoice " + invoice.invoice_number)

        // The callers in this class always pass Uri.fromFile, so the !! holds for them.
        refTwo.putFile(uri!!)
                .addOnSuccessListener {
                    refTwo.downloadUrl.addOnCompleteListener { task ->

                        File(uri.path).delete()

                        if (task.isSuccessful) {

                            hideLoading()
                            if (shareAs == "EMAIL") {
                                // For email, the storage media URL is built by hand rather than
                                // taken from task.result: the path segments are joined with %2F,
                                // and alt=media asks for the raw file.
                                storeSendMail("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/" +
                                        Constants.database + "%2F" + Constants.USER_ID.toString() + "%2Finvoices%2F" +
                                        "Invoice " + invoice.invoice_number + "%2F" +
                                        "Invoice " + invoice.invoice_number + "?alt=media",
                                        invoice,
                                        email,
                                        uri)
                            } else if (shareAs == "TEXT") {

                                val intent = Intent()
                                intent.action = Intent.ACTION_SEND
                                intent.putExtra(Intent.EXTRA_TEXT, task.result.toString())
                                intent.type = "text/plain"
                                startActivity(intent)
                            }
                        } else {
                            hideLoading()
                            showToast(task.exception?.message.toString())
                        }
                    }
                }
                .addOnFailureListener {
                    hideLoading()
                    showToast(it.message.toString())
                }
                .addOnProgressListener {
                    // For example, 512 of 2048 bytes gives 25.0, shown as "Uploading 25 %".
                    val progress = (100.0f * it.bytesTransferred) / it.totalByteCount
                    progressDialog?.setMessage("Uploading " + Math.round(progress) + " %")
                }
    }
}
