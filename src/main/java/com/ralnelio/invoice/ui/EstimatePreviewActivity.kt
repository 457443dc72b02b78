/*
 * Shows an estimate as a filled-in HTML template in a WebView and lets the user save, email or
 * share it. onCreate parses the estimate from Gson JSON in the intent and loads a bundled HTML
 * asset once a network check passes. When the page loads, each value is pushed into it through
 * small JavaScript snippets. The share menu records the chosen mode in shareAs and asks for
 * storage permission if needed. share then prints the WebView to a PDF and routes by mode: open
 * it, send it through a chooser, or upload it to Firebase Storage and then either queue an email
 * through Firestore or share the download link as text.
 */
package com.ralnelio.invoice.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.print.PdfView
import android.util.Log
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText

import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Estimate

import kotlinx.android.synthetic.main.activity_estimate_preview.*

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class EstimatePreviewActivity : BaseActivity() {

    /**
     * Chosen share mode: SAVE, EMAIL, PDF or TEXT. It is kept as a field because, when permission
     * must be requested first, onRequestPermissionsResult reads it later to resume share.
     */
    var shareAs = ""
    /**
     * Path of the PDF last handed to the share chooser; onActivityResult deletes that file.
     */
    var sharedPdfPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_estimate_preview)

        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        supportActionBar?.hide()
        ivBack.setOnClickListener {
            onBackPressed()
        }

        // This must run before the page loads or any share action starts, since the WebView
        // callback and all share paths read the lateinit estimate.
        estimate = Gson().fromJson(intent.getStringExtra("estimateGson"), Estimate::class.java)
        // JavaScript must be on, because every value is written into the template through
        // evaluateJavascript.
        wvInvoicePreview.settings.javaScriptEnabled = true
        wvInvoicePreview.settings.domStorageEnabled = true
        wvInvoicePreview.settings.loadWithOverviewMode = true
        wvInvoicePreview.settings.useWideViewPort = true
        wvInvoicePreview.settings.setSupportZoom(true)
        wvInvoicePreview.settings.builtInZoomControls = true
        wvInvoicePreview.settings.displayZoomControls = false
        wvInvoicePreview.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        wvInvoicePreview.isScrollbarFadingEnabled = false
        // Loading stays visible until onPageFinished has queued the page updates.
        showLoading()
        wvInvoicePreview.webViewClient = object : WebViewClient() {

            // Fills the loaded template with the estimate and business data.
            override fun onPageFinished(web: WebView, url: String) {
                // Missing client fields become empty text instead of null.
                val clientName = estimate.client?.name?:""
                val clientPhone = estimate.client?.number?:""
                val clientEmail = estimate.client?.email?:""
                val clientAddress = estimate.client?.address?:""
                val noString = "Estimate No. : Estimate ${estimate.estimate_number}"
                val invoiceDate = estimate.estimate_date
                val invoiceDue = ""
                // Business fields have no default, so a null field is written through the string
                // templates below as the text null.
                val businessName = Constants.business?.name
                val businessPhone = Constants.business?.number
                val businessEmail = Constants.business?.email
                val businessWebsite = Constants.business?.website
                val businessAddOne = Constants.business?.address1
                val businessAddTwo = Constants.business?.address2
                // Currency symbol looked up in Constants.currencies by the business currency code;
                // it prefixes every money value below.
                val symbol = Constants.currencies?.get(Constants.business?.currency)
                val subTotal = "$symbol ${estimate.subtotal}"
                // discount is a percentage of the subtotal: discount 10 and subtotal 250 give 10 *
                // 250 / 100 = 25.0, shown as the symbol followed by 25.00.
                val discount: Float = (estimate.discount).toString().toFloat()
                val discountTotal: Float = discount * (estimate.subtotal).toString().toFloat() / 100
                val discountTotalString = "$symbol ${String.format("%.2f", discountTotal)}"
                val tax = "$symbol ${estimate.tax}"
                val total = "$symbol ${estimate.total}"
                val note = estimate.notes
                val terms = estimate.terms
                val logoPath = Constants.business?.logo ?: ""
                val signaturePath = Constants.business?.signature ?: ""

                // setElementProperty assigns a DOM property by element id, so each id used here
                // must exist in invoice.html; src receives the stored logo and signature paths.
                setElementProperty(web, "logoImage", "src", logoPath)
                setElementProperty(web, "signature", "src", signaturePath)
                setElementProperty(web, "clientName", "textContent", clientName)
                setElementProperty(web, "clientPhone", "textContent", clientPhone)
                setElementProperty(web, "clientEmail", "textContent", clientEmail)
                setElementProperty(web, "clientAddress", "textContent", clientAddress)
                setElementProperty(web, "invoiceNumber", "textContent", noString)
                setElementProperty(web, "invoiceDate", "textContent", "$invoiceDate")
                setElementProperty(web, "invoiceDue", "textContent", invoiceDue)
                setElementProperty(web, "businessName", "textContent", "$businessName")
                setElementProperty(web, "businessPhone", "textContent", "$businessPhone")
                setElementProperty(web, "businessEmail", "textContent", "$businessEmail")
                setElementProperty(web, "businessWebsite", "textContent", "$businessWebsite")
                setElementProperty(web, "businessAddOne", "textContent", "$businessAddOne")
                setElementProperty(web, "businessAddTwo", "textContent", "$businessAddTwo")
                setElementProperty(web, "subTotal", "textContent", subTotal)
                setElementProperty(web, "discount", "textContent", discountTotalString)
                setElementProperty(web, "tax", "textContent", tax)
                setElementProperty(web, "total", "textContent", total)

                // Headings are only set when the note or terms text is non-empty, so an empty
                // section gets neither heading nor text.
                if (!note.isNullOrEmpty()) {
                    setElementProperty(web, "noteId", "textContent", "Note:")
                    setElementProperty(web, "note", "textContent", "$note")
                }
                if (!terms.isNullOrEmpty()) {
                    setElementProperty(web, "termsId", "textContent", "Terms & Conditions:")
                    setElementProperty(web, "terms", "textContent", "$terms")
                }
                // Non-premium users get a watermark line with the app name.
                if (!Constants.IS_PREMIUM_MEMBER) {
                    val watermarkText = "Powered by ${getString(R.string.app_name)}"
                    setElementProperty(web, "watermark", "textContent", watermarkText)
                }
                val gson = Gson()
                // For each attachment, calls the template's genDivs with the count, index, name
                // and path, each encoded as a JSON string, then invokes the value it returns, so
                // genDivs must return a function. With no attachments the range 0..-1 is empty and
                // nothing runs.
                for (index in 0..(estimate.attachments?.size ?: 0) - 1) {
                    val size = estimate.attachments?.size ?: 0
                    val attchmentName = estimate.attachments?.get(index)?.attchmentName
                    val attachmentPath = estimate.attachments?.get(index)?.attachmentPath

                    web.evaluateJavascript(
                        "(genDivs(${gson.toJson("$size")},${gson.toJson("$index")}, ${gson.toJson("$attchmentName")},${gson.toJson(attachmentPath ?: "")}))()",
                        null
                    )
                }

                // Appends one row per product to myTable. listUnits is read by the same index, so
                // it has to line up with listProductIds.
                for (index in 0..(estimate.listProductIds?.size ?: 0) - 1) {
                    val productName = estimate.listProductIds?.get(index)?.name ?: ""
                    val units = estimate.listUnits?.get(index) ?: ""
                    val price = estimate.listProductIds?.get(index)?.cost
                    val priceWithSymbol = "$symbol $price"
                    // Line total is cost times units, formatted to two decimals: cost 12.5 and 3
                    // units give 37.50.
                    val totalPrice = String.format(
                        "%.2f",
                        estimate.listProductIds?.get(index)?.cost.toString()
                            .toFloat() * estimate.listUnits?.get(index).toString().toInt()
                    )
                    val totalWithSymbol = "$symbol $totalPrice"
                    // Every cell value goes through gson.toJson, so it arrives as a quoted string
                    // literal and is set through textContent, not parsed as HTML.
                    web.evaluateJavascript(
                        "(function(){var table = document.getElementById('myTable');" +
                                " var row = table.insertRow(table.rows.length); " +
                                " var cell1 = row.insertCell(0); var cell2 = row.insertCell(1); var cell3 = row.insertCell(2); var cell4 = row.insertCell(3);" +
                                " cell1.textContent = ${gson.toJson(productName)}; cell2.textContent = ${gson.toJson("$units")}; cell3.textContent = ${gson.toJson(priceWithSymbol)}; cell4.textContent = ${gson.toJson(totalWithSymbol)};" +
                                "})()",
                        null
                    )
                }
                // evaluateJavascript is asynchronous, so loading is hidden once the scripts are
                // queued, not once they have finished.
                hideLoading()
            }
        }

        // Loads the template; onPageFinished above does the filling.
        showPreview()
        ivShare.setOnClickListener {
            // Item ids 0 to 3 map to the share modes in the click listener below.
            val popup = PopupMenu(this, ivShare)
            popup.menu.add(Menu.NONE, 0, 1, "Save as PDF")
            popup.menu.add(Menu.NONE, 1, 1, "Send via Email")
            popup.menu.add(Menu.NONE, 2, 1, "Share as PDF")
            popup.menu.add(Menu.NONE, 3, 1, "Share as Text")

            popup.show()
            popup.setOnMenuItemClickListener { item: MenuItem ->
                when (item.itemId) {
                    // Id 3, and any other id, falls through to TEXT.
                    0 -> shareAs = "SAVE"
                    1 -> shareAs = "EMAIL"
                    2 -> shareAs = "PDF"
                    else -> shareAs = "TEXT"
                }
                // Without storage permission, the request is made and share resumes from
                // onRequestPermissionsResult using the stored shareAs.
                if (!hasPermissions(this, *Constants.STORAGE_PERMISSION)) {
                    ActivityCompat.requestPermissions(
                        this@EstimatePreviewActivity,
                        Constants.STORAGE_PERMISSION,
                        Constants.STORAGE_PERMISSION_REQUEST_CODE
                    )
                } else {
                    share(shareAs)
                }
                // Returning true marks the click as handled.
                true
            }
        }
    }


    /**
     * Runs document.getElementById(id)[property] = value in the page. Each argument is encoded by
     * Gson as a JSON string, so quotes or backslashes in the data become escaped literals instead
     * of ending the script string. No result callback is passed.
     */
    private fun setElementProperty(web: WebView, id: String, property: String, value: String) {
        val gson = Gson()
        web.evaluateJavascript(
            "(function(){document.getElementById(${gson.toJson(id)})[${gson.toJson(property)}] = ${gson.toJson(value)};})()",
            null
        )
    }

    /**
     * Shown after SAVE. Open views the PDF through an ACTION_VIEW file URI, Delete removes the
     * file and shows a toast only if the delete succeeded, and Cancel just closes the dialog.
     */
    private fun openPdfFile(path: String) {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setTitle("Estimate ${estimate.estimate_number}")
        alertDialog.setMessage("File saved successfully as Estimate ${estimate.estimate_number}.pdf")
        alertDialog.setPositiveButton("Open") { dialogInterface, i ->
            val target = Intent()
            target.action = Intent.ACTION_VIEW
            target.setDataAndType(
                Uri.fromFile(File(path)), "application/pdf"
            )
            target.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(target)
        }
        alertDialog.setNeutralButton("Delete") { dialogInterface, i ->
            if (File(path).delete()) {
                showToast("Deleted Successfully")
            }
        }
        alertDialog.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which -> })
        alertDialog.create().show()
    }

    fun share(shareAs: String) {
        // PDFs go to a folder named after the app at the external storage root, created on first
        // use. The file name depends only on the estimate number, so saving the same estimate
        // again targets the same file.
        val pdfPath = Environment.getExternalStorageDirectory()
            .absolutePath + "/" + getString(R.string.app_name)
        val fileName = "Estimate ${estimate.estimate_number}.pdf"

        File(pdfPath).apply { if (!exists()) mkdirs() }
        val wFile = File(pdfPath, fileName)
        showLoading()
        // PdfView prints whatever the WebView currently shows, so the page must already be filled.
        // success receives the written path and dispatches by mode, with SAVE falling to the last
        // branch.
        PdfView.createWebPdfJob(this, wvInvoicePreview, wFile, fileName, object : PdfView.Callback {
            override fun success(path: String) {
                hideLoading()
                if (shareAs == "EMAIL") {
                    sendMail(path, estimate, shareAs)
                } else if (shareAs == "PDF") {
                    sharePDF(path)
                }else if (shareAs == "TEXT") {
                    uploadPdf(path, estimate, shareAs, "")
                }  else openPdfFile(path)
            }

            // On failure only the loading indicator is cleared; no message is shown.
            override fun failure() {
                hideLoading()
            }
        })
    }

    /**
     * Asks for the recipient address, prefilled with the client email. Valid input continues to
     * uploadPdf, which after the upload calls storeSendMail with this address.
     */
    fun sendMail(path: String, estimate: Estimate, shareAs: String) {
        Log.d(
            "TAG",
            "storeSendMail ${Constants.USER_ID} ${Constants.payment_url} ${Constants.business?.name} " +
                    "${Constants.business?.paypal}${estimate.estimate_number}${estimate.estimate_date} " +
                    "${Constants.business?.currency} ${estimate.total} 2.00"
        )
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("Send via Email")

        val view: View = layoutInflater.inflate(R.layout.item_edit_text, null)
        val editText = view.findViewById<EditText>(R.id.input)

        editText.setText(estimate.client?.email)
        dialog.setView(view)

        dialog.setPositiveButton(R.string.ok) { di, which ->
            val email = editText.text.toString().trim()
            // Accepts only addresses longer than four characters that match the platform email
            // pattern. Otherwise the dialog closes with a toast and nothing is uploaded.
            if (email.length > 4 && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                uploadPdf(path, estimate, shareAs, email)
            } else {
                showToast("Invalid Email Address")
            }
        }
        dialog.setNegativeButton(R.string.cancel) { di, which -> di.cancel() }

        dialog.show()
    }


    /**
     * Queues an email with two independent Firestore writes: a tracking record under
     * SEND_EMAIL/USER_ID/email and a mail job in the EMAIL collection. The uri parameter is not
     * read here.
     */
    fun storeSendMail(fireStorePath: String, estimate: Estimate, email: String, uri: Uri) {
        showLoading()

        // Tracking record with status init; attachment holds the Storage URL passed in from
        // uploadFile.
        val emailRef = hashMapOf(
            "estimate_number" to estimate.estimate_number,
            "email_to" to email,
            "attachment" to fireStorePath,
            "paypal" to Constants.business!!.paypal,
            "date" to Timestamp(Date()),
            "status" to "init"
        )
        // The document id is the estimate number plus the current local time in
        // yyyy_MM_dd__HH_mm_ss form. Repeated sends of one estimate therefore get separate
        // records, unless two are made within the same second.
        FirebaseFirestore.getInstance().collection(Constants.SEND_EMAIL)
            .document(Constants.USER_ID.toString()).collection("email")
            .document(
                "${estimate.estimate_number}_${
                    SimpleDateFormat("yyyy_MM_dd__HH_mm_ss").format(
                        Calendar.getInstance().getTime()
                    )
                }"
            ).set(emailRef)
            ?.addOnSuccessListener {
                Log.d("TAG", "addOnSuccessListener $it")
                hideLoading()
            }?.addOnFailureListener {
                Log.d("TAG", "addOnFailureListener $it")
                showToast(it.message.toString())
                hideLoading()
            }

        // The payment button is only added for these currencies.
        val paymentLink:String = if ((Constants.business?.paypal?.length ?: 0) > 0 && Constants.business?.currency?.length!! > 0
            && when(Constants.business?.currency) {
                "AUD" ,"BRL" ,"CAD" ,"CHF" ,"CZK" ,"DKK" ,"EUR" ,"GBP"
                ,"HKD" ,"HUF" ,"IDR" ,"ILS" ,"JPY" ,"MXN" ,"MYR"
                ,"NOK" ,"NZD" ,"PHP" ,"PLN" ,"RUB" ,"SEK" ,"SGD"
                ,"TWD" ,"USD" -> true
                else -> false
            }){"<a href = 'https://payment.vendor.example?name=${queryParam(Constants.business?.name)}&email=${queryParam(Constants.business?.paypal)}&invoice_id=${queryParam(estimate.estimate_number)}" +
                "&estimate_date=${queryParam(estimate.estimate_date)}&amount_currency=${Constants.business?.currency}&amount=${estimate.total}&surcharge=${Constants.surcharge}'" +
                " target = '_blank' style = 'padding: 10px 36px; background: #EEEEEE; border-radius: 600px; " +
                "box-shadow: 0 1px 3px 0 rgba(0, 0, 0, 0.1), 0 1px 2px 0 rgba(0, 0, 0, 0.06)'><img src = 'https://payment.vendor.example/img/paypal_button.png' " +
                "alt='logo' style = 'width: auto; height: 24px;vertical-align: middle;'></a><br>"} else ""
        // Mail job with the recipient, a subject carrying the business name, and an HTML body with
        // the estimate number, date, PayPal address and amount due. It has one attachment entry
        // that points at the uploaded PDF by its Storage URL.
        val emailJob = hashMapOf(
            "to" to email,
            "message" to hashMapOf(
                "subject" to "Invoice from ${Constants.business?.name}",
                "html" to "<body style = 'background-color: #F8F8F8; font-family: HelveticaNeue-Light,Helvetica Neue Light,Helvetica Neue,Helvetica,Arial,Lucida Grande,Sans-serif;'>" +
                        "<div style = 'text-align: center; padding: 3em;'>" +
                            "<div style = 'max-width:600px;margin-left:auto;margin-right:auto'>" +
                                "<div>" +
                                    "<div style = 'border: 1px solid #dcdcdc;background-color:white;padding:4% 5%;'>" +
                                        "<a href = 'https://vendor.example/' target = '_blank'>" +
                                            "<img src = 'https://payment.vendor.example/img/logo-black.png' style = ''>" +
                                        "</a>" +
                                        "<p style = 'font-size: 36px; font-weight: bold;margin-bottom: " +
                                            "0px;color:#000000;'>Invoice Maker</p>" +
                                        "<p style = 'font-size: 15px;color:#707070;'>" +
                                            "Invoice #${estimate.estimate_number} has been issued on ${estimate.estimate_date}</p>" +
                                        "<p style = 'font-size: 26px; color:#333333; font-weight: bold; " +
                                            "margin-bottom: 0px; margin-top: 30px;'>${Constants.business?.name}</p>" +
                                        "<p style = 'font-size: 15px; color:#000000; margin-top: 5px; margin-bottom: 30px;'>Paypal Address : <b>" +
                                            "${Constants.business?.paypal}</b></p>" +
                                        "<p style = 'font-size: 22px; color:#333333; font-weight: normal; margin-bottom: 36px;'>Amount Due : <b>" +
                                            "${Constants.business?.currency}${estimate.total}</b></p>" +
                                        paymentLink +
                                    "<br>" +
                                    "</div>" +
                                    "<div style = 'border-right:1px solid #dcdcdc;border-left:1px solid #dcdcdc;display:block;background-color:white;padding:4% 5%;color:#707070'>" +
                                        "<div style = 'display:block'>" +
                                            "<div style = 'font-size:16px;line-height:1.7;border:1px solid #dcdcdc;display:block;background-color:#ebf8ff;padding:2.5% 2.5%;color:#5f5f5f;border-radius:5px;text-align: left'>" +
                                                "Thank you for your business.</div>" +
                                            "<br>" +
                                            "<p style = 'font-size:16px;line-height:1.7;text-align: left'>Thank you,<br><b>Example Works</b><br></p>" +
                                        "</div>" +
                                    "</div>" +
                                    "<div style = 'background:#eaeaea;border:1px solid #dcdcdc;display:block;padding:4% 5%;color:#5a5a5a;text-align:center'>" +
                                        "To contact Example Works, you can reply to this email directly." +
                                    "</div>" +
                                "</div>" +
                            "</div>" +
                        "</div>" +
                    "</body>",
                "attachments" to listOf(
                    hashMapOf(
                        "filename" to "Estimate ${estimate.estimate_number}.pdf",
                        "path" to fireStorePath
                    )
                )
            )
        )

        // add creates a document with a generated id. The success toast only means the job was
        // written, not that the mail was delivered.
        FirebaseFirestore.getInstance().collection(Constants.EMAIL).add(emailJob)
            ?.addOnSuccessListener {
                Log.d("TAG", "addOnSuccessListener $it")
                showToast("Email Sent Successfully")
                hideLoading()
            }?.addOnFailureListener {
                Log.d("TAG", "addOnFailureListener $it")
                showToast(it.message.toString())
                hideLoading()
            }

    }

    /**
     * Sends the local PDF through a chooser with the business subject and message. The path is
     * remembered so onActivityResult can delete the file.
     */
    fun sharePDF(path: String) {
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_SUBJECT, Constants.business?.subject)
            putExtra(Intent.EXTRA_TEXT, Constants.business?.message)
            putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
            type = "application/pdf"
            sharedPdfPath = path
        }
        startActivity(Intent.createChooser(shareIntent, "Share By"))
    }

    /**
     * Deletes the last shared PDF whenever any activity result arrives.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        File(sharedPdfPath).delete()
    }

    /**
     * Requires a connection before loading the template asset. Retry re-checks by calling this
     * again, Cancel closes the activity, and the dialog cannot be dismissed any other way.
     */
    private fun showPreview() {
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry),
                    DialogInterface.OnClickListener { dialogInterface, i ->
                        showPreview()
                    }).setNegativeButton(getString(R.string.cancel),
                    DialogInterface.OnClickListener { dialogInterface, i ->
                        finish()
                    }).setCancelable(false).create().show()
        } else
            wvInvoicePreview.loadUrl("file:///android_asset/invoice.html")
    }

    /**
     * Set from the intent JSON in onCreate; read by the page filler and by every share path.
     */
    lateinit var estimate: Estimate

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var isPermissionAllowed = true

        // Any denied entry blocks sharing; share resumes only for the storage request code.
        for (i in permissions.indices) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                isPermissionAllowed = false
        }
        if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE && isPermissionAllowed) {
            share(shareAs)
        }
    }


    /**
     * Home acts as back; super still runs for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Checks the connection before uploading. Retry calls this again with the same arguments;
     * Cancel leaves the PDF on disk and does nothing else.
     */
    private fun uploadPdf(path: String, estimate: Estimate, shareAs: String, email: String) {
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry),
                    DialogInterface.OnClickListener { dialogInterface, i ->
                        uploadPdf(path, estimate, shareAs, email)
                    }).setNegativeButton(getString(R.string.cancel),
                    DialogInterface.OnClickListener { dialogInterface, i ->
                    }).create()
                .show()
        } else {
            showLoading()
            val from = Uri.fromFile(File(path))

            uploadFile(from, estimate, shareAs, email)
        }
    }

    /**
     * Uploads the PDF to Storage under database/USER_ID/invoices/Estimate N/Estimate N, so a later
     * upload for the same estimate number replaces the earlier object. After the upload it fetches
     * the download URL and deletes the local PDF whether or not that fetch succeeds.
     */
    private fun uploadFile(from: Uri, estimate: Estimate, shareAs: String, email: String) {
        val storageRef = Constants.firebaseStorage.reference.child(Constants.database)
            .child(Constants.USER_ID.toString()).child("invoices").child("Estimate ${estimate.estimate_number}")
            .child("Estimate ${estimate.estimate_number}")
        storageRef?.putFile(from)?.addOnSuccessListener {
            storageRef.downloadUrl.addOnCompleteListener { task ->
                File(from.path).delete()
                if (task.isSuccessful()) {
                    hideLoading()
                    // EMAIL passes a URL built from the same path segments instead of task.result;
                    // TEXT shares task.result, the download URL, as plain text.
                    if (shareAs == "EMAIL") {
                        storeSendMail(
                            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/${Constants.database}%2F${Constants.USER_ID}%2Finvoices%2FEstimate ${estimate.estimate_number}%2FEstimate ${estimate.estimate_number}?alt=media",
                            estimate,
                            email,
                            from
                        )
                    } else if (shareAs == "TEXT"){
                        val shareIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_TEXT, task.result.toString())
                            type = "text/plain"
                        }
                        startActivity(shareIntent)
                    }
                } else {
                    hideLoading()
                    showToast(task.exception?.message.toString())
                }
            }
        }?.addOnFailureListener {
            hideLoading()
            showToast(it.message.toString())
        }?.addOnProgressListener {
            // Multiplying by 100.0f first keeps the division in floating point: 512 of 2048 bytes
            // gives 25.0, shown as Uploading 25 %.
            val progress = 100.0f * it.bytesTransferred / it.totalByteCount
            progressDialog?.setMessage("Uploading ${Math.round(progress)} %")
        }
    }

}
