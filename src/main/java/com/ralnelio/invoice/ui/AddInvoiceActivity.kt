/*
 * Builds or edits one invoice, either a new one or one passed in as JSON with its ID, and keeps
 * the chosen client, items, unit counts and attachments in companion-object lists that other
 * screens also change. Each onResume calls refresh, which rebuilds the item rows and works out
 * subtotal, tax, discount and total from those lists. Sending renders an asset HTML page in an
 * offscreen WebView and hands it to SendInvoiceWebViewClient; share then prints a PDF and,
 * depending on shareAs, shares the file or uploads it to Firebase Storage before the email records
 * are written to Firestore. Back press and mark-as-paid save the invoice to the "invoices"
 * collection: set() on the existing ID, or add() for a new one.
 */
package com.ralnelio.invoice.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.print.PdfView
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.webkit.WebView

import androidx.core.content.ContextCompat

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask.TaskSnapshot
import com.google.gson.Gson
import com.ralnelio.invoice.R
import com.ralnelio.invoice.adapter.AttachmentsListAdapter
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.global.Constants.EMAIL
import com.ralnelio.invoice.global.Constants.SEND_EMAIL
import com.ralnelio.invoice.global.Constants.USER_ID
import com.ralnelio.invoice.global.Constants.currencies
import com.ralnelio.invoice.global.Constants.firebaseFirestore
import com.ralnelio.invoice.global.MySharedPreferences
import com.ralnelio.invoice.modals.Attachment
import com.ralnelio.invoice.modals.Client
import com.ralnelio.invoice.modals.Invoice
import com.ralnelio.invoice.modals.Item

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_add_invoice.*
import kotlinx.android.synthetic.main.item_edit_text.view.*
import kotlinx.android.synthetic.main.single_item.view.*

class AddInvoiceActivity : BaseActivity() {

    // Comes from the loaded invoice or from the zero-padded next number; it goes into every
    // Invoice built here and into the PDF and Storage names.
    var invoice_number: String? = null
    // Subtotal before tax and discount, rebuilt from zero by each refresh; it is a Float while tax
    // is a Double.
    var totalPrice = 0.0f
    // Sum of each item's amount times its own tax rate, also rebuilt by refresh.
    var tax = 0.0
    // Whole-number percentage taken from etDiscount and applied to the subtotal only: subtotal 200
    // with discount 10 takes 20.00 off.
    var discount = 0
    // Copied from a loaded invoice and false for a new one; markAsPaid writes true without reading
    // it.
    var isPaid = false
    // Invoice date text in "dd MMMM, yyyy" form, from the loaded invoice or from today.
    var selectedDate = ""
    // Starts at 1; onCreate raises it past the highest known invoice number.
    var nextNumber = 1
    var shareAs = ""
    // Path of the last PDF given to the share chooser, which onActivityResult deletes.
    var sharedPdfPath = ""
    // Holds the current watcher so the next onResume can remove it before adding a new one;
    // without it, every return to this screen would stack one more watcher on the field.
    var discountWatcher: TextWatcher? = null


    // refresh runs on every resume so that edits made on the client, item and attachment screens
    // to the shared lists show up on return.
    override fun onResume() {
        super.onResume()
        refresh()
        etDiscount.removeTextChangedListener(discountWatcher)
        etDiscount.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                etDiscount.error = null
                // Blank or whitespace-only input counts as no discount.
                if (s.toString().trim() == "") {
                    discount = 0
                } else {
                    discount = s.toString().trim().toInt()
                }
                // Only the discount and total change here, because typing does not alter the
                // items; subtotal 250, tax 12.5 and discount 10 give "25.00" and "237.50".
                tvDiscount.text = String.format("%.2f", (discount * totalPrice) / 100F)
                tvTotal.text =
                    String.format("%.2f", totalPrice + tax - ((discount * totalPrice) / 100F))
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        }.also { discountWatcher = it })
    }

    private fun refresh() {
        // With no items, the fields found by these ids are cleared before the rows are rebuilt.
        if (selectedItems.size == 0) {
            etItemName.setText("")
            etUnits.setText("")
            etPrice.setText("")
            etAmount.setText("")
        }

        // The attachment list and its divider are hidden when empty; otherwise a fresh adapter in
        // "invoice" mode is set on each refresh.
        if (selectedAttachments.size == 0) {
            rvAttachments.visibility = View.GONE
            lineView.visibility = View.GONE
        } else {
            lineView.visibility = View.VISIBLE
            rvAttachments.visibility = View.VISIBLE
            rvAttachments.adapter =
                AttachmentsListAdapter(this, selectedAttachments, "invoice")
        }
        if (selectedClient != null) {
            tvClient.text = selectedClient?.name
        }
        // Old rows are removed first so rows from an earlier selection do not pile up; when there
        // are no items, one blank row is shown as a placeholder.
        parentItems.removeAllViews()
        if (selectedItems.size == 0) {
            val row: View = layoutInflater.inflate(R.layout.single_item, null)
            parentItems.addView(row)
        }

        // Reset before summing, because refresh runs on every resume and would otherwise add the
        // same items again.
        totalPrice = 0.0F
        tax = 0.0
        for (i in 0 until selectedItems.size) {
            val row: View = layoutInflater.inflate(R.layout.single_item, null)
            row.etItemName.setText(selectedItems[i].name)
            row.etUnits.setText(selectedItemsCounts[i])

            // Every part of the row opens the item at its own index i, which each lambda captures
            // for its iteration.
            row.setOnClickListener { viewItem(i) }
            row.etItemName.setOnClickListener { viewItem(i) }
            row.etPrice.setOnClickListener { viewItem(i) }
            row.etAmount.setOnClickListener { viewItem(i) }
            row.etUnits.setOnClickListener { viewItem(i) }

            row.etPrice.setText(String.format("%.2f", selectedItems[i].cost.toDouble()))
            row.etAmount.setText(
                String.format(
                    "%.2f",
                    selectedItems[i].cost.toDouble() * selectedItemsCounts[i].toInt()
                )
            )
            // Cost "12.5" with count "3" adds 37.5 to the subtotal and shows "37.50" as the row
            // amount.
            totalPrice += selectedItems[i].cost.toFloat() * selectedItemsCounts[i].toInt()
            // The item tax is either the string "No Tax" or a percentage; "10" on an amount of
            // 37.5 adds 3.75 to tax.
            val iTax = if (selectedItems[i].tax != "No Tax") {
                selectedItems[i].tax.toDouble() / 100F
            } else 0.0
            tax += selectedItems[i].cost.toDouble() * selectedItemsCounts[i].toInt() * iTax
            parentItems.addView(row)
        }

        // The discount is taken off the subtotal and not off the tax: subtotal 100, tax 5 and
        // discount 10 give a total of "95.00".
        tvDiscount.text = String.format("%.2f", (discount * totalPrice) / 100F)
        tvTotal.text = String.format("%.2f", totalPrice + tax - ((discount * totalPrice) / 100F))
        tvTax.text = String.format("%.2f", tax)
        tvSubtotal.text = String.format("%.2f", totalPrice)
    }

    // The guard keeps the blank placeholder row from opening anything; only the index is passed,
    // and the next screen reads the shared list.
    private fun viewItem(position: Int) {
        if (selectedItems.size > 0) {
            val intent = Intent(this, ViewSelectedItemActivity::class.java).apply {
                putExtra("position", position)
            }
            startActivity(intent)
        }
    }

    // The mode is chosen by whether both the "invoiceGson" and "invoiceID" extras are present;
    // with either one missing, a new invoice is set up.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_invoice)
        val invoiceGson = intent.getStringExtra("invoiceGson")
        val invoiceID = intent.getStringExtra("invoiceID")



        if (invoiceGson != null && invoiceID != null) {
            // Loading fills the shared companion lists, so the onResume refresh that follows shows
            // this invoice's items; null lists become empty ones.
            val invoice = Gson().fromJson(invoiceGson, Invoice::class.java)
            selectedClient = invoice.client
            selectedItems = invoice.listProductIds ?: arrayListOf()
            selectedAttachments = invoice.attachments ?: arrayListOf()
            selectedItemsCounts = invoice.listUnits ?: arrayListOf()
            editedInvoice = invoice
            tvInvoice.text = "Invoice " + invoice.invoice_number
            // Currency symbols for a loaded invoice come from that invoice's own currency code; a
            // new invoice uses the business currency.
            tvTotalSymbol.text = currencies?.get(invoice.currency)
            tvTaxSymbol.text = currencies?.get(invoice.currency)
            tvSubtotalSymbol.text = currencies?.get(invoice.currency)
            tvDiscountSymbol.text = currencies?.get(invoice.currency)
            invoice_number = invoice.invoice_number
            etNotes.setText(invoice.notes)
            etTerms.setText(invoice.terms)
            tvDate.text = invoice.invoice_date
            tvDue.text = invoice.due_date
            // The !! requires a loaded invoice to carry an invoice date.
            selectedDate = invoice.invoice_date!!

            // The mark-paid card is shown only for a saved invoice that is not yet paid.
            if (invoice.isPaid) {
                cdMarkPaid.visibility = GONE
            } else {
                cdMarkPaid.visibility = VISIBLE
            }
            isPaid = invoice.isPaid
            cdMarkPaid.setOnClickListener(MarkPaidClickListener(this@AddInvoiceActivity))

            tvDelete.visibility = VISIBLE
            tvDelete.setOnClickListener { confirmDelete() }

            // The discount string has to parse as an Int. It is assigned directly because the text
            // is set before onResume registers the watcher; a "0" leaves the field empty.
            discount = invoice.discount.toInt()
            if (invoice.discount != "0")
                etDiscount.setText(invoice.discount)
            cbBank.isChecked = invoice.isBank
            cbCheque.isChecked = invoice.isCheque
            cbPaypal.isChecked = invoice.isPaypal
        } else {
            // The next number is the highest existing number plus one, zero-padded to four digits.
            // Numbers 3, 7 and 2 give "0008"; with no invoices nextNumber stays 1 and gives "0001";
            // past 9999 the padding no longer limits the width.
            if (Constants.alInvoicesNumbers.size > 0) {
                for (i in 0 until Constants.alInvoicesNumbers.size) {
                    val number = Constants.alInvoicesNumbers[i]
                    if (number > nextNumber) {
                        nextNumber = Constants.alInvoicesNumbers[i]
                    }
                }
                ++nextNumber
            }
            invoice_number = String.format("%04d", nextNumber)

            tvInvoice.text = "Invoice $invoice_number"
            etNotes.setText(Constants.business?.notes)
            etTerms.setText(Constants.business?.terms)
            cdMarkPaid.visibility = GONE
            // Deletion is disabled and greyed out until the invoice exists in Firestore.
            tvDelete.isEnabled = false
            tvDelete.setColorFilter(ContextCompat.getColor(this@AddInvoiceActivity, R.color.grayLight))
            tvTotalSymbol.text = currencies?.get(Constants.business?.currency)
            tvTaxSymbol.text = currencies?.get(Constants.business?.currency)
            tvSubtotalSymbol.text = currencies?.get(Constants.business?.currency)
            tvDiscountSymbol.text = currencies?.get(Constants.business?.currency)
            // Uses the device's default locale for the month name.
            selectedDate = SimpleDateFormat("dd MMMM, yyyy").format(Date())
            tvDate.text = SimpleDateFormat("dd MMMM, yyyy").format(Date())

            // A blank due-days setting becomes "0", which puts the due date on today.
            var duedays = Constants.business?.duedays ?: ""
            if(duedays.trim() == ""){
                duedays = "0"
            }
            // Converting to Long first keeps the product in Long: 30 days is 2,592,000,000 ms,
            // which is more than Int can hold. For example, "30" puts the due date 30 days from
            // now.
            tvDue.text = SimpleDateFormat("dd MMMM, yyyy").format(
                    Date().time + (duedays.toInt().toLong()) * 24 * 60 * 60 * 1000
            )
        }
        supportActionBar?.hide()


        // The save handler gets the same two extras that decided the mode above.
        tvSave.setOnClickListener(SaveInvoiceClickListener(this, invoiceGson, invoiceID))
        cdPickClient.setOnClickListener {
            val intent = Intent(this, AddClientActivity::class.java).apply {
                // The current client reaches the client screen through its companion field, not
                // through an intent extra.
                AddClientActivity.selectedClient = selectedClient
                putExtra("from", "AddInvoice")
            }
            startActivity(intent)
        }

        cdAddAttachment.setOnClickListener {
            startActivity(Intent(this, AddAttachmentActivity::class.java).apply {
                putExtra("from", "invoice")
            })
        }

        rlPickItem.setOnClickListener {
            val intent = Intent(this, AddItemActivity::class.java).apply {
                putExtra("from", "AddInvoice")
            }
            startActivity(intent)
        }

        ivBack.setOnClickListener { onBackPressed() }
        // Sending needs a client and at least one item; the Invoice is built from the displayed,
        // already formatted totals.
        tvSend.setOnClickListener {
            if (selectedClient == null) {
                showToast("Select Client")
            } else if (selectedItems.size == 0) {
                showToast("Select Atleat 1 Item")
            } else {
                val invoice = Invoice(
                        invoice_number,
                        tvDate.text.toString(),
                        tvDue.text.toString(),
                        Constants.business?.currency,
                        tvSubtotal.text.toString(),
                        discount.toString(),
                        tvTax.text.toString(),
                        tvTotal.text.toString(),
                        etNotes.text.toString(),
                        selectedItems,
                        selectedItemsCounts,
                        isPaid,
                        selectedClient,
                        cbBank.isChecked,
                        cbCheque.isChecked,
                        cbPaypal.isChecked,
                        etTerms.text.toString(),
                        selectedAttachments
                )
                // Passed as JSON and parsed back in sendInvoice.
                sendInvoice(Gson().toJson(invoice))
            }
        }

        tvPreview.setOnClickListener {
            if (selectedClient == null) {
                showToast("Select Client")
            } else if (selectedItems.size == 0) {
                showToast("Select Atleat 1 Item")
            } else {
                val invoice = Invoice(
                        invoice_number,
                        tvDate.text.toString(),
                        tvDue.text.toString(),
                        Constants.business?.currency,
                        tvSubtotal.text.toString(),
                        discount.toString(),
                        tvTax.text.toString(),
                        tvTotal.text.toString(),
                        etNotes.text.toString(),
                        selectedItems,
                        selectedItemsCounts,
                        isPaid,
                        selectedClient,
                        cbBank.isChecked,
                        cbCheque.isChecked,
                        cbPaypal.isChecked,
                        etTerms.text.toString(),
                        selectedAttachments
                )
                startActivity(Intent(this, InvoicePreviewActivity::class.java).apply {
                    putExtra("invoiceGson", Gson().toJson(invoice))
                })
            }
        }
        // Today's year, month and day are the pickers' starting values; Calendar.MONTH counts from
        // 0.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val month = Calendar.getInstance().get(Calendar.MONTH)
        val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // Same blank-to-"0" rule as for a new invoice, so the date picker can apply the due-day
        // offset.
        var duedays = Constants.business?.duedays ?: ""
        if(duedays.trim() == ""){
            duedays = "0"
        }
        rlPickDate.setOnClickListener(PickDateClickListener(this, duedays, year, month, day))
        rlPickDue.setOnClickListener(PickDueClickListener(this, year, month, day))
    }

    // The invoice is rendered offscreen; SendInvoiceWebViewClient receives both the invoice and
    // this WebView, which share later prints to PDF. The loader is shown before the page loads.
    private fun sendInvoice(json: String?) {
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        val invoice = Gson().fromJson(json, Invoice::class.java)
        val wvInvoicePreview = WebView(this)
        wvInvoicePreview.settings.javaScriptEnabled = true
        wvInvoicePreview.settings.domStorageEnabled = true
        wvInvoicePreview.settings.loadWithOverviewMode = true
        wvInvoicePreview.settings.useWideViewPort = true
        wvInvoicePreview.settings.setSupportZoom(true)
        wvInvoicePreview.settings.builtInZoomControls = true
        wvInvoicePreview.settings.displayZoomControls = false
        wvInvoicePreview.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        wvInvoicePreview.isScrollbarFadingEnabled = false

        showLoading()
        wvInvoicePreview.webViewClient = SendInvoiceWebViewClient(this, invoice, wvInvoicePreview)
        wvInvoicePreview.loadUrl("file:///android_asset/invoice.html")
    }

    // Writes "Invoice <number>.pdf" into a folder named after the app at the root of external
    // storage. In the callback, "EMAIL" asks for an address before uploading, "PDF" opens the
    // share chooser with the local file, and "TEXT" uploads with an empty email; any other value
    // only hides the loader.
    fun share(shareAs: String, invoice: Invoice?, wvInvoicePreview: WebView) {

        val dir: String = Environment.getExternalStorageDirectory().absolutePath.toString() + "/" + getString(R.string.app_name)
        val fileName = "Invoice " + invoice?.invoice_number + ".pdf"
        val folder = File(dir)
        // The result of mkdirs is not checked here.
        if (!folder.exists()) folder.mkdirs()
        val pdfFile = File(folder, fileName)
        showLoading()
        PdfView.createWebPdfJob(this, wvInvoicePreview, pdfFile, fileName, object : PdfView.Callback {
            override fun success(path: String) {
                hideLoading()
                if (shareAs == "EMAIL") sendMail(path.toString(), invoice!!, shareAs)
                else if (shareAs == "PDF") sharePDF(path.toString())
                else if (shareAs == "TEXT") uploadPdf(path.toString(), invoice, shareAs, "")
            }

            override fun failure() {
                hideLoading()
            }
        })
    }


    // Asks for the recipient and pre-fills it with the client's email. Only input longer than 4
    // characters that matches Patterns.EMAIL_ADDRESS goes on to the upload; anything else shows a
    // toast and the dialog closes without asking again.
    fun sendMail(path: String, invoice: Invoice, shareAs: String) {
        Log.d("TAG", "storeSendMail " + Constants.USER_ID + " " + Constants.payment_url + " " + Constants.business?.name + " " + Constants.business?.paypal + invoice.invoice_number + invoice.invoice_date + " " + Constants.business?.currency + " " + invoice.total + " " + "2.00")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Send via Email")
        val view: View = layoutInflater.inflate(R.layout.item_edit_text, null)
        val input = view.input
        input.setText(invoice.client?.email)
        builder.setView(view)
        builder.setPositiveButton(R.string.ok) { _, _ ->
            val email = input.text.toString().trim()
            if (email.length > 4 && Patterns.EMAIL_ADDRESS.matcher(email).matches()) uploadPdf(path, invoice, shareAs, email)
            else showToast("Invalid Email Address")
        }
        builder.setNegativeButton(R.string.cancel, CancelDialogListener)
        builder.show()
    }

    // Makes two separate Firestore writes that do not wait on each other: a status record under
    // the user's SEND_EMAIL entry and a mail document in EMAIL. Each one hides the loader when it
    // finishes, so the first to finish hides it.
    fun storeSendMail(fireStorePath: String, invoice: Invoice, email: String, uri: Uri) {
        showLoading()
        val hashdata = hashMapOf(
                "invoice_number" to invoice.invoice_number,
                "email_to" to email,
                "attachment" to fireStorePath,
                "paypal" to Constants.business!!.paypal,
                "date" to Timestamp(Date()),
                "status" to "init"
        )

        // The document ID is the invoice number followed by the time to the second, so a second
        // send of the same invoice within the same second replaces the earlier record through
        // set().
        FirebaseFirestore.getInstance().collection(SEND_EMAIL)
                .document(USER_ID.toString()).collection("email")
                .document(invoice.invoice_number + "_" + SimpleDateFormat("yyyy_MM_dd__HH_mm_ss").format(Calendar.getInstance().time)).set(hashdata)
                .addOnSuccessListener {
                    Log.d("TAG", "addOnSuccessListener " + it)
                    hideLoading()
                }
                ?.addOnFailureListener {
                    Log.d("TAG", "addOnFailureListener " + it)
                    showToast(it.message.toString())
                    hideLoading()
                }


        // The PayPal button is added only when the business has a PayPal address and its currency
        // is one of the listed codes; otherwise pUrl stays empty and the email has no button.
        var pUrl = ""
        if ((Constants.business?.paypal?.length ?: 0) > 0 && Constants.business?.currency!!.isNotEmpty()) {
            if (Constants.business?.currency in listOf(
                    "AUD",
                    "BRL",
                    "CAD",
                    "CHF",
                    "CZK",
                    "DKK",
                    "EUR",
                    "GBP",
                    "HKD",
                    "HUF",
                    "IDR",
                    "ILS",
                    "JPY",
                    "MXN",
                    "MYR",
                    "NOK",
                    "NZD",
                    "PHP",
                    "PLN",
                    "RUB",
                    "SEK",
                    "SGD",
                    "TWD",
                    "USD"
                )
            ) {
                // Name, PayPal address, invoice number and date go through queryParam; currency,
                // amount and surcharge are inserted as they are.
                pUrl = "<a href = 'https://payments.invoicing.example?name=${queryParam(Constants.business?.name)}&email=${queryParam(Constants.business?.paypal)}&invoice_id=${queryParam(invoice.invoice_number)}&invoice_date=${queryParam(invoice.invoice_date)}&amount_currency=${Constants.business?.currency}&amount=${invoice.total}&surcharge=${Constants.surcharge}' target = '_blank' style = 'padding: 10px 36px; background: #EEEEEE; border-radius: 600px; box-shadow: 0 1px 3px 0 rgba(0, 0, 0, 0.1), 0 1px 2px 0 rgba(0, 0, 0, 0.06)'><img src = 'https://payments.invoicing.example/img/paypal_button.png' alt='logo' style = 'width: auto; height: 24px;vertical-align: middle;'></a><br>"
            }
        }
        // The mail document holds the recipient, a subject naming the business, the HTML body and
        // one attachment whose path is the Storage path of the uploaded PDF.
        val data = hashMapOf("to" to email, "message" to hashMapOf(
                "subject" to "Invoice from ${Constants.business?.name}",
                "html" to "<body style = 'background-color: #F8F8F8; font-family: HelveticaNeue-Light,Helvetica Neue Light,Helvetica Neue,Helvetica,Arial,Lucida Grande,Sans-serif;'>" +
                        "<div style = 'text-align: center; padding: 3em;'>" +
                        "<div style = 'max-width:600px;margin-left:auto;margin-right:auto'>" +
                        "<div>" +
                        "<div style = 'border: 1px solid #dcdcdc;background-color:white;padding:4% 5%;'>" +
                        "<a href = 'https://invoicing.example/' target = '_blank'><img src = 'https://payments.invoicing.example/img/logo-black.png' style = ''></a>" +
                        "<p style = 'font-size: 36px; font-weight: bold;margin-bottom: 0px;color:#000000;'>Invoice Maker</p>" +
                        "<p style = 'font-size: 15px;color:#707070;'>Invoice #${invoice.invoice_number} has been issued on ${invoice.invoice_date}</p>" +
                        "<p style = 'font-size: 26px; color:#333333; font-weight: bold; margin-bottom: 0px; margin-top: 30px;'>" +
                        "${Constants.business?.name}" +
                        "</p>" +
                        "<p style = 'font-size: 15px; color:#000000; margin-top: 5px; margin-bottom: 30px;'>Paypal Address : <b>${Constants.business?.paypal}</b></p>" +
                        "<p style = 'font-size: 22px; color:#333333; font-weight: normal; margin-bottom: 36px;'>Amount Due : <b>" +
                        "${Constants.business?.currency}" +
                        "${invoice.total}" +
                        "</b></p>" +
                        "${pUrl}" +
                        "<br>" +
                        "</div>" +
                        "<div style = 'border-right:1px solid #dcdcdc;border-left:1px solid #dcdcdc;display:block;background-color:white;padding:4% 5%;color:#707070'>" +
                        "<div style = 'display:block'>" +
                        "<div style = 'font-size:16px;line-height:1.7;border:1px solid #dcdcdc;display:block;background-color:#ebf8ff;padding:2.5% 2.5%;color:#5f5f5f;border-radius:5px;text-align: left'>Thank you for your business.</div>" +
                        "<br>" +
                        "<p style = 'font-size:16px;line-height:1.7;text-align: left'>Thank you,<br><b>Example Billing Co</b><br></p>" +
                        "</div>" +
                        "</div>" +
                        "<div style = 'background:#eaeaea;border:1px solid #dcdcdc;display:block;padding:4% 5%;color:#5a5a5a;text-align:center'>To contact Example Billing Co, you can reply to this email directly.</div>" +
                        "</div>" +
                        "</div>" +
                        "</div>" +
                        "</body>",
                "attachments" to listOf(
                        hashMapOf(
                                "filename" to "Invoice ${invoice.invoice_number}.pdf",
                                "path" to fireStorePath
                        )
                )
        )
        )
        FirebaseFirestore.getInstance().collection(EMAIL)
                .add(data)
                .addOnSuccessListener {
                    Log.d("TAG", "addOnSuccessListener " + it)
                    showToast("Email Sent Successfully")
                    hideLoading()
                }
                ?.addOnFailureListener {
                    Log.d("TAG", "addOnFailureListener " + it)
                    showToast(it.message.toString())
                    hideLoading()
                }
    }

    fun sharePDF(path: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND

        intent.putExtra(Intent.EXTRA_SUBJECT, Constants.business?.subject)
        intent.putExtra(Intent.EXTRA_TEXT, Constants.business?.message)
        val uri = Uri.fromFile(File(path))
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "application/pdf"
        sharedPdfPath = path
        startActivity(Intent.createChooser(intent, "Share By"))
    }

    @Suppress("DEPRECATION")
    private fun getHtmlBody(body: String): Spanned {
        val result = StringBuilder()
                .append("<p><b>Some Content</b></p>")
                .append("<a>http://www.google.com</a>")
                .append("<small><p>More content</p></small>")
                .toString()
        return Html.fromHtml(result)
    }


    // Uploads the generated invoice PDF to Firebase Storage
    private fun uploadPdf(path: String, invoice: Invoice?, shareAs: String, email: String) {
        // Retry calls this method again with the same arguments, so each failed check shows the
        // dialog again.
        if (!isNetworkConnected()) {
            noInternetAlertBuilder().setPositiveButton(getString(R.string.retry), object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {
                            uploadPdf(path, invoice, shareAs, email)
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), UploadPdfCancelListener)
                    .create()
                    .show()
        } else {
            showLoading()
            val uri = Uri.fromFile(File(path))
            uploadFile(uri, invoice, shareAs, email)
        }
    }

    // Stores the PDF at database/<user>/invoices/Invoice N/Invoice N, so uploading the same
    // invoice number again writes to the same reference. The !! requires an invoice.
    private fun uploadFile(uri: Uri, invoice: Invoice?, shareAs: String, email: String) {
        val ref: StorageReference = Constants.firebaseStorage.reference.child(Constants.database).child(USER_ID.toString()).child("invoices").child("Invoice ${invoice!!.invoice_number}").child("Invoice ${invoice.invoice_number}")
        // The success listener receives the reference, local Uri, share mode, invoice and email to
        // carry on the send.
        ref.putFile(uri)?.addOnSuccessListener(AddInvoiceUploadSuccessListener(this, ref, uri, shareAs, invoice, email))?.addOnFailureListener {
            hideLoading()
            showToast(it.message.toString())
        }?.addOnProgressListener { taskSnapshot ->
            val progress = 100.0f * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount
            progressDialog?.setMessage("Uploading " + Math.round(progress) + " %")
        }
    }

    // Deletes the last shared PDF for any returning request; exceptions from the delete are
    // ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            File(sharedPdfPath).delete()
        } catch (e: Exception) {
        }
    }

    // Asks for confirmation before deleting the invoice
    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle("Confirm Deletion")
            .setMessage("Are you sure you want to delete this invoice ?")
            .setPositiveButton("Delete", object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    deleteInvoice()
                }
            })
                .setNegativeButton("Cancel", ConfirmDeleteCancelListener)
                .create()
                .show()
    }

    // Repeats the network check on each retry, then deletes the document named by the "invoiceID"
    // extra.
    private fun deleteInvoice() {
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry), object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        deleteInvoice()
                    }
                })
                .setNegativeButton(getString(R.string.cancel), DeleteInvoiceCancelListener)
                .create()
                .show()
        } else {
            showLoading()
            val invoiceID = intent.getStringExtra("invoiceID")
            if (invoiceID != null) {
                // On success the screen closes, and onDestroy then clears the shared selection.
                firebaseFirestore?.collection("invoices")?.document(invoiceID)?.delete()
                        ?.addOnSuccessListener {
                            hideLoading()
                            finish()
                        }
                        ?.addOnFailureListener {
                            showToast("Error adding invoice " + it.message)
                            hideLoading()
                        }
            }
        }
    }

    // Saves the current screen state with paid set to true. An existing invoice is overwritten by
    // ID through set(); a new one is added. The screen closes only after Firestore reports
    // success.
    fun markAsPaid() {
        showLoading()
        val invoice = Invoice(
                invoice_number,
                tvDate.text.toString(),
                tvDue.text.toString(),
                Constants.business?.currency,
                tvSubtotal.text.toString(),
                discount.toString(),
                tvTax.text.toString(),
                tvTotal.text.toString(),
                etNotes.text.toString(),
                selectedItems,
                selectedItemsCounts,
                true,
                selectedClient,
                cbBank.isChecked,
                cbCheque.isChecked,
                cbPaypal.isChecked,
                etTerms.text.toString(),
                selectedAttachments
        )

        val invoiceGson = intent.getStringExtra("invoiceGson")
        val invoiceID = intent.getStringExtra("invoiceID")

        if (invoiceGson != null && invoiceID != null) {
            firebaseFirestore?.collection("invoices")?.document(invoiceID)?.set(invoice)
                    ?.addOnSuccessListener {
                        hideLoading()
                        finish()
                    }
                    ?.addOnFailureListener {
                        showToast("Error adding invoice " + it.message)
                        hideLoading()
                    }
        } else {
            firebaseFirestore?.collection("invoices")
                    ?.add(invoice)
                    ?.addOnSuccessListener { documentReference ->
                        if(!Constants.IS_PREMIUM_MEMBER)
                            // For non-premium users a flag is stored under a key made of
                            // getTodayDate() followed by "invoice", so the saved invoice is
                            // recorded against today.
                            MySharedPreferences.putData(this, "${getTodayDate()}invoice","true")
                        hideLoading()
                        finish()
                    }?.addOnFailureListener {
                        showToast("Error adding invoice " + it.message)
                        hideLoading()
                    }
        }
    }

    // The shared selection outlives the activity, so it is cleared here to let the next invoice
    // start empty; editedInvoice is left as it is.
    override fun onDestroy() {
        super.onDestroy()
        selectedClient = null
        selectedItems.clear()
        selectedItemsCounts.clear()
        selectedAttachments.clear()
    }

    // With no client and no items, back leaves without saving. Otherwise the invoice is saved the
    // same way as in markAsPaid, but with its current paid state, and the screen closes only on
    // success; on failure it stays open with a toast.
    override fun onBackPressed() {
        if (selectedClient == null && selectedItems.size == 0) super.onBackPressed()
        else {
            showLoading()
            val invoice = Invoice(
                    invoice_number,
                    tvDate.text.toString(),
                    tvDue.text.toString(),
                    Constants.business?.currency,
                    tvSubtotal.text.toString(),
                    discount.toString(),
                    tvTax.text.toString(),
                    tvTotal.text.toString(),
                    etNotes.text.toString(),
                    selectedItems,
                    selectedItemsCounts,
                    isPaid,
                    selectedClient,
                    cbBank.isChecked,
                    cbCheque.isChecked,
                    cbPaypal.isChecked,
                    etTerms.text.toString(),
                    selectedAttachments
            )

            val invoiceGson = intent.getStringExtra("invoiceGson")
            val invoiceID = intent.getStringExtra("invoiceID")

            if (invoiceGson != null && invoiceID != null) {
                firebaseFirestore?.collection("invoices")?.document(invoiceID)?.set(invoice)
                        ?.addOnSuccessListener {
                            hideLoading()
                            finish()
                        }
                        ?.addOnFailureListener {
                            showToast("Error adding invoice " + it.message)
                            hideLoading()
                        }
            } else {
                firebaseFirestore?.collection("invoices")
                        ?.add(invoice)
                        ?.addOnSuccessListener { documentReference ->
                            if(!Constants.IS_PREMIUM_MEMBER)
                                MySharedPreferences.putData(this, "${getTodayDate()}invoice","true")
                            hideLoading()
                            finish()
                        }?.addOnFailureListener {
                            showToast("Error adding invoice " + it.message)
                            hideLoading()
                        }
            }

        }
    }

    // Selection shared with the client, item, attachment and preview screens for the life of the
    // process; items, counts and attachments are changed in place by those screens and cleared in
    // onDestroy.
    companion object {
        var selectedClient: Client? = null
        var selectedItems = arrayListOf<Item>()
        /**
         * Set only when an existing invoice is loaded.
         */
        var editedInvoice: Invoice? = null
        /**
         * Unit counts as strings, in the same order as selectedItems; refresh parses them with
         * toInt.
         */
        var selectedItemsCounts = arrayListOf<String>()
        var selectedAttachments = arrayListOf<Attachment>()
    }
}
