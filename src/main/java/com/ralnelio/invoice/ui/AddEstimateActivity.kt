/*
 * Runs the screen for creating or editing one estimate, and shares the result. The client, items,
 * unit counts and attachments live in companion-object lists that other screens fill. onResume's
 * refresh reads those lists and rebuilds the item rows and the subtotal, tax, discount and total
 * views. Save, back and mark-closed each build an Estimate from those views and write it to the
 * Firestore "estimates" collection. They overwrite the loaded document when the intent carries
 * both "estimateGson" and "estimateID", and add a new one otherwise. Send renders an HTML template
 * in an off-screen WebView and turns it into a PDF. The PDF is then shared directly, or uploaded
 * to Firebase Storage so its link can be shared as text or put in an email request document.
 */
package com.ralnelio.invoice.ui

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.print.PdfView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.StorageReference
import com.google.gson.Gson
import com.ralnelio.invoice.R
import com.ralnelio.invoice.adapter.AttachmentsListAdapter
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.global.MySharedPreferences
import com.ralnelio.invoice.modals.Attachment
import com.ralnelio.invoice.modals.Client
import com.ralnelio.invoice.modals.Estimate
import com.ralnelio.invoice.modals.Item
import kotlinx.android.synthetic.main.activity_add_estimate.*
import kotlinx.android.synthetic.main.single_item.view.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * onCreate must run before the first onResume, because it loads the edited estimate into the
 * companion lists that refresh reads.
 */
class AddEstimateActivity : BaseActivity() {

    /**
     * These lists are static, so the item, client and attachment screens can change them while
     * this activity is paused. selectedItems and selectedItemsCounts are parallel: the count for
     * item i is at index i. refresh and every save path index the counts by item position, so the
     * counts list must be at least as long as the items list.
     */
    companion object {
        var selectedClient: Client? = null
        var selectedItems = ArrayList<Item>()
        var selectedItemsCounts = ArrayList<String>()
        var selectedAttachments = ArrayList<Attachment>()
        /**
         * Holds the parsed estimate when the screen opens in edit mode.
         */
        var editedEstimate : Estimate? = null
    }

    /**
     * Whole-number percentage taken from etDiscount. An empty field counts as 0.
     */
    var discount = 0
    /**
     * In edit mode this is copied from the loaded estimate. Otherwise it is the zero-padded next
     * number built in onCreate.
     */
    var estimate_number: String? = null
    /**
     * Sum over items of cost × count × tax fraction. refresh recomputes it from zero.
     */
    var tax = 0.0f
    /**
     * Subtotal before tax and discount, recomputed by refresh.
     */
    var totalPrice = 0.0f
    /**
     * Written in "dd MMMM, yyyy" form. The save paths read the date from tvDate, not from this
     * field.
     */
    var selectedDate = ""
    var nextNumber = 1
    /**
     * Taken from the loaded estimate and written back by save and back. markAsClosed always writes
     * false instead.
     */
    var isOpen = true
    var shareAs = ""

    /**
     * Path of the last PDF handed to the share chooser. onActivityResult deletes that file.
     */
    var sharedPdfPath = ""
    /**
     * Kept so onResume can remove the previous watcher before adding a new one. Without this, each
     * resume would stack one more listener on etDiscount.
     */
    var discountWatcher: TextWatcher? = null

    /**
     * Calls refresh first so totalPrice and tax are current before the watcher starts using them.
     */
    override fun onResume() {
        super.onResume()
        refresh()

        etDiscount.removeTextChangedListener(discountWatcher)
        etDiscount.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Clears any earlier error mark once the user types.
                etDiscount.error = null
                // The trimmed text is parsed as an Int, and blank text becomes 0. For example, "
                // 15 " gives 15.
                discount = if (s.toString().trim() == "") {
                    0
                } else {
                    s.toString().trim().toInt()
                }
                // The discount amount is a percentage of the subtotal only. A subtotal of 200 with
                // a discount of 10 shows 20.00.
                tvDiscount.setText(
                    String.format(
                        "%.2f",
                        totalPrice * discount.toFloat() / 100.0f
                    )
                )
                // Uses the same formula as refresh: subtotal + tax − discount amount. For example,
                // 200 + 15 − 20 gives 195.00. Tax is not reduced by the discount.
                tvTotal.setText(
                    String.format(
                        "%.2f",
                        totalPrice + tax - totalPrice * discount.toFloat() / 100.0f
                    )
                )
            }
        }.also { discountWatcher = it })
    }

    /**
     * Rebuilds every item row and all four totals from the companion lists. It runs on each
     * resume, so changes made on other screens show up here.
     */
    private fun refresh() {
        // These are the screen-level item fields, not the rows built below. They are blanked only
        // when no item is selected.
        if (selectedItems.size == 0) {
            etItemName.setText("")
            etUnits.setText("")
            etPrice.setText("")
            etAmount.setText("")
        }

        // The attachment list and its divider are hidden together when there are no attachments.
        if (selectedAttachments.size == 0) {
            rvAttachments.visibility = View.GONE
            lineView.visibility = View.GONE
        } else {
            lineView.visibility = View.VISIBLE
            rvAttachments.visibility = View.VISIBLE
            // A new adapter is made over the shared list on every refresh, so additions made
            // elsewhere appear.
            rvAttachments.adapter = AttachmentsListAdapter(this, selectedAttachments, "estimate")
        }

        if (selectedClient != null) {
            tvClient.text = selectedClient?.name
        }

        // Old rows are removed first so that repeated resumes do not duplicate them.
        parentItems.removeAllViews()
        if (selectedItems.size == 0) {
            // With no items, one empty row is shown. It has no click listeners.
            val view = layoutInflater.inflate(R.layout.single_item, null)
            parentItems.addView(view)
        }


        // Totals are reset so the loop below sums from zero each time.
        totalPrice = 0.0f
        tax = 0.0f
        for (position in 0 until selectedItems.size) {
            val view = layoutInflater.inflate(R.layout.single_item, null)
            view.etItemName.setText(selectedItems[position].name)
            // Reads the count at the same index as the item, which relies on the lists being
            // parallel.
            view.etUnits.setText(selectedItemsCounts[position])

            // The row and each of its fields open the detail screen for this row's index.
            view.setOnClickListener { viewItem(position) }
            view.etItemName.setOnClickListener { viewItem(position) }
            view.etPrice.setOnClickListener    { viewItem(position) }
            view.etAmount.setOnClickListener   { viewItem(position) }
            view.etUnits.setOnClickListener { viewItem(position) }

            // Unit cost is shown to two decimals.
            view.etPrice.setText(String.format("%.2f", selectedItems[position].cost.toFloat()))
            // Line amount = cost × count. For example, 12.50 × 3 shows 37.50.
            view.etAmount.setText(
                String.format(
                    "%.2f",
                    selectedItems[position].cost.toFloat() * selectedItemsCounts[position].toInt()
                )
            )
            // Adds the same line amount to the subtotal.
            totalPrice += selectedItems[position].cost.toFloat() * selectedItemsCounts[position].toInt()

            // Item tax is stored as a percentage, or "No Tax"
            val taxOfItem: Float = if (selectedItems[position].tax != "No Tax") {
                // The percentage string becomes a fraction, so "8" gives 0.08.
                selectedItems[position].tax.toFloat() / 100.0f
            } else {
                0.0f
            }

            // Line tax = line amount × fraction. For example, 37.50 × 0.08 gives 3.00.
            tax += selectedItems[position].cost.toFloat() * selectedItemsCounts[position].toInt() * taxOfItem

            parentItems.addView(view)
        }



        // Repeats the watcher's formulas so the figures match whether a resume or a keystroke
        // triggered them.
        tvDiscount.setText(
            String.format(
                "%.2f",
                totalPrice * discount.toFloat() / 100.0f
            )
        )
        tvTotal.setText(
            String.format(
                "%.2f",
                totalPrice + tax - totalPrice * discount.toFloat() / 100.0f
            )
        )

        // Shows the summed tax to two decimals.
        tvTax.setText(
            String.format(
                "%.2f",
                tax
            )
        )

        // Shows the subtotal to two decimals.
        tvSubtotal.setText(
            String.format(
                "%.2f",
                totalPrice
            )
        )
    }

    /**
     * Passes only the index. The detail screen is started only when items exist.
     */
    private fun viewItem(position : Int) {
        if (selectedItems.size > 0) {
            val intent = Intent(this, ViewSelectedEstimateItem::class.java)
            intent.putExtra("position", position)
            startActivity(intent)
        }
    }

    /**
     * Chooses between edit mode and new mode from the intent extras. It then wires every button on
     * the screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_estimate)

        // Edit mode needs both extras. If either one is missing, the screen treats the estimate as
        // new.
        val estimateGson = intent.getStringExtra("estimateGson")
        val estimateID   = intent.getStringExtra("estimateID")
        if (estimateGson != null && estimateID != null) {
            val estimate: Estimate = Gson().fromJson(estimateGson, Estimate::class.java)

            selectedClient = estimate.client

            // Null lists in the stored estimate become empty lists. Assigning them replaces the
            // companion references, so other screens then work on the loaded lists.
            selectedItems = estimate.listProductIds ?: ArrayList()
            selectedAttachments = estimate.attachments ?: ArrayList()
            selectedItemsCounts = estimate.listUnits ?: ArrayList()

            editedEstimate = estimate

            tvEstimate.text = "Estimate " + estimate.estimate_number
            // The currency symbol comes from the Constants.currencies map, keyed by the loaded
            // estimate's own currency code.
            tvTotalSymbol.text = Constants.currencies?.get(estimate.currency)
            tvTaxSymbol.text = Constants.currencies?.get(estimate.currency)
            tvSubtotalSymbol.text = Constants.currencies?.get(estimate.currency)
            tvDiscountSymbol.text = Constants.currencies?.get(estimate.currency)
            tvDate.text = estimate.estimate_date
            selectedDate = estimate.estimate_date
            estimate_number = estimate.estimate_number
            etNotes.setText(estimate.notes)
            etTerms.setText(estimate.terms)
            // The mark-closed card is shown only for estimates that are still open.
            if (!estimate.isOpen) {
                cdMarkClosed.visibility = View.GONE
            } else {
                cdMarkClosed.visibility = View.VISIBLE
            }
            isOpen = estimate.isOpen
            cdMarkClosed.setOnClickListener {
                markAsClosed()
            }

            // Delete is shown and wired only in edit mode. New mode disables it and greys it out.
            tvDelete.visibility = View.VISIBLE
            tvDelete.setOnClickListener {
                confirmDelete()
            }

            // The watcher is not attached until onResume, so this setText does not fire it.
            // refresh later uses this discount value. A stored "0" leaves the field empty.
            discount = estimate.discount.toInt()
            if (estimate.discount != "0") {
                etDiscount.setText(estimate.discount)
            }
        } else {
            // New mode never offers mark-closed.
            cdMarkClosed.visibility = View.GONE

            // Next estimate number follows the highest existing one
            if (Constants.alEstimatesNumbers.size > 0) {
                // Takes the largest stored number and adds one: [3, 12, 5] gives 13, shown as
                // "0013". With no stored numbers nextNumber stays 1, giving "0001". If the largest
                // value is 0 or 1, the result is 2.
                for (position in 0 until Constants.alEstimatesNumbers.size) {
                    if (Constants.alEstimatesNumbers[position] > nextNumber) {
                        nextNumber = Constants.alEstimatesNumbers[position]
                    }
                }

                nextNumber += 1
            }

            // Pads to four digits, so 13 becomes "0013". Numbers past 9999 keep all their digits,
            // so 12345 stays "12345".
            estimate_number = String.format("%04d", nextNumber)

            tvEstimate.text = "Estimate $estimate_number"
            // New estimates start with the notes and terms from the business profile.
            etNotes.setText(Constants.business?.notes)
            etTerms.setText(Constants.business?.terms)
            tvDelete.isEnabled = false
            tvDelete.setColorFilter(ContextCompat.getColor(this, R.color.grayLight))
            // New estimates use the business profile's currency symbol.
            tvTotalSymbol.text = Constants.currencies?.get(Constants.business?.currency)
            tvTaxSymbol.text = Constants.currencies?.get(Constants.business?.currency)
            tvSubtotalSymbol.text = Constants.currencies?.get(Constants.business?.currency)
            tvDiscountSymbol.text = Constants.currencies?.get(Constants.business?.currency)

            // Today's date, in the same pattern the date picker writes.
            selectedDate = SimpleDateFormat("dd MMMM, yyyy").format(Date())
            tvDate.text = SimpleDateFormat("dd MMMM, yyyy").format(Date())
        }

        supportActionBar?.hide()

        // Checks run in order: a client must be chosen first, then at least one item.
        tvSave.setOnClickListener {
            if (selectedClient == null) {
                showToast("Select Client")
            } else if (selectedItems.size == 0) {
                showToast("Select Atleat 1 Item")
            } else {
                showLoading()

                // Copies exactly as many counts as there are items.
                val listUnits = ArrayList<String>()
                for (position in 0 until selectedItems.size) {
                    listUnits.add(selectedItemsCounts[position])
                }

                // Totals are saved as the formatted strings shown on screen. Currency always comes
                // from the business profile, not from the loaded estimate.
                val estimate = Estimate(
                    estimate_number,
                    tvDate.text.toString(),
                    Constants.business?.currency,
                    tvSubtotal.text.toString(),
                    discount.toString(),
                    tvTax.text.toString(),
                    tvTotal.text.toString(),
                    etNotes.text.toString(),
                    selectedItems,
                    listUnits,
                    selectedClient,
                    etTerms.text.toString(),
                    isOpen,
                    selectedAttachments
                )

                // Edit mode overwrites the existing document in full with set.
                if (estimateGson != null && estimateID != null) {
                    Constants.firebaseFirestore
                        ?.collection("estimates")
                        ?.document(estimateID)
                        ?.set(estimate)
                        ?.addOnSuccessListener {
                            hideLoading()
                            finish()
                        }
                        ?.addOnFailureListener {
                            showToast("Error adding estimate " + it.message)
                            hideLoading()
                        }
                } else {
                    // New mode adds a document with a generated id.
                    Constants.firebaseFirestore
                        ?.collection("estimates")
                        ?.add(estimate)
                        ?.addOnSuccessListener {
                            // For non-premium users, a success stores "true" under today's date
                            // followed by "estimate".
                            if (!Constants.IS_PREMIUM_MEMBER) {
                                MySharedPreferences.putData(
                                    this, getTodayDate() + "estimate", "true"
                                )
                            }
                            hideLoading()
                            finish()
                        }
                        ?.addOnFailureListener {
                            showToast("Error adding estimate " + it.message)
                            hideLoading()
                        }
                }
            }
        }

        // The current choice is handed over through AddClientActivity's companion field. The
        // chosen client comes back through this class's companion, which refresh reads.
        cdPickClient.setOnClickListener {
            val intent = Intent(this, AddClientActivity::class.java)
            AddClientActivity.selectedClient = selectedClient
            intent.putExtra("from", "AddEstimate")
            startActivity(intent)
        }

        // The attachment screen adds to selectedAttachments, which refresh shows on return.
        cdAddAttachment.setOnClickListener {
            val intent = Intent(this, AddAttachmentActivity::class.java)
            intent.putExtra("from", "estimate")
            startActivity(intent)
        }

        // Items picked there land in the shared lists and appear on the next refresh.
        rlPickItem.setOnClickListener {
            val intent = Intent(this, AddItemActivity::class.java)
            intent.putExtra("from", "AddEstimate")
            startActivity(intent)
        }

        // Goes through onBackPressed, so leaving with a client or items selected also saves.
        ivBack.setOnClickListener {
            onBackPressed()
        }

        // Builds the same Estimate as save. sendEstimate then parses it back from JSON.
        tvSend.setOnClickListener {
            if (selectedClient == null) {
                showToast("Select Client")
            } else if (selectedItems.size == 0) {
                showToast("Select Atleat 1 Item")
            } else {
                val listUnits = ArrayList<String>()
                for (position in 0 until selectedItems.size) {
                    listUnits.add(selectedItemsCounts[position])
                }

                val estimate = Estimate(
                    estimate_number,
                    tvDate.text.toString(),
                    Constants.business?.currency,
                    tvSubtotal.text.toString(),
                    discount.toString(),
                    tvTax.text.toString(),
                    tvTotal.text.toString(),
                    etNotes.text.toString(),
                    selectedItems,
                    listUnits,
                    selectedClient,
                    etTerms.text.toString(),
                    isOpen,
                    selectedAttachments
                )

                sendEstimate(Gson().toJson(estimate))
            }
        }


        // The preview screen gets the estimate only as a JSON string.
        tvPreview.setOnClickListener {
            if (selectedClient == null) {
                showToast("Select Client")
            } else if (selectedItems.size == 0) {
                showToast("Select Atleat 1 Item")
            } else {
                val listUnits = ArrayList<String>()
                for (position in 0 until selectedItems.size) {
                    listUnits.add(selectedItemsCounts[position])
                }

                val estimate = Estimate(
                    estimate_number,
                    tvDate.text.toString(),
                    Constants.business?.currency,
                    tvSubtotal.text.toString(),
                    discount.toString(),
                    tvTax.text.toString(),
                    tvTotal.text.toString(),
                    etNotes.text.toString(),
                    selectedItems,
                    listUnits,
                    selectedClient,
                    etTerms.text.toString(),
                    isOpen,
                    selectedAttachments
                )

                val intent = Intent(this, EstimatePreviewActivity::class.java)
                intent.putExtra("estimateGson", Gson().toJson(estimate))

                startActivity(intent)
            }
        }

        // These values are read once here, so the picker always opens on the date the screen was
        // created, not on selectedDate.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val month = Calendar.getInstance().get(Calendar.MONTH)
        val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

        rlPickDate.setOnClickListener {
            val datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { datePicker, y, m, d ->
                val calendar = Calendar.getInstance()
                // The month arrives zero-based, which matches what Calendar.set expects.
                calendar.set(y, m, d)
                selectedDate = SimpleDateFormat("dd MMMM, yyyy").format(calendar.time)
                tvDate.text = selectedDate
            }, year, month, day)
            datePickerDialog.show()
        }
    }

    /**
     * Renders the estimate off screen. The PDF step runs later, through share.
     */
    private fun sendEstimate(estimateJson: String) {
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        val estimate: Estimate = Gson().fromJson(estimateJson, Estimate::class.java)

        // This WebView is never added to the layout. It exists only to render the template for the
        // PDF.
        val wvInvoicePreview = WebView(this)
        wvInvoicePreview.settings.javaScriptEnabled = true
        wvInvoicePreview.settings.domStorageEnabled = true

        wvInvoicePreview.settings.loadWithOverviewMode = true
        wvInvoicePreview.settings.useWideViewPort = true
        wvInvoicePreview.settings.setSupportZoom(true)
        wvInvoicePreview.settings.builtInZoomControls = true
        wvInvoicePreview.settings.displayZoomControls = false
        wvInvoicePreview.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
        wvInvoicePreview.isScrollbarFadingEnabled = false
        showLoading()
        // The client fills the template and shows the send menu, whose choice runs share.
        wvInvoicePreview.webViewClient = SendEstimateWebViewClient(this, estimate, wvInvoicePreview)

        // Loads the bundled template from the app's assets.
        wvInvoicePreview.loadUrl("file:///android_asset/invoice.html")
    }


    /**
     * Writes the PDF to a folder named after the app on external storage. The result is then
     * routed by the shareAs value.
     */
    fun share(shareAs: String, estimate: Estimate?, wvInvoicePreview : WebView){
        val filePath = Environment.getExternalStorageDirectory().absolutePath + "/" + getString(
            R.string.app_name
        )
        val fileName = "Estimate ${estimate?.estimate_number}.pdf"
        val file = File(filePath)
        // Creates the folder and any missing parents on first use.
        if (!file.exists()) {
            file.mkdirs()
        }

        val pdfFile = File(file, fileName)

        showLoading()
        // The callback routes by shareAs: "EMAIL" opens the address dialog, "PDF" shares the file,
        // and "TEXT" uploads it with an empty email. Any other value only hides the loading
        // indicator.
        PdfView.createWebPdfJob(this, wvInvoicePreview, pdfFile, fileName,
            object : PdfView.Callback {
                override fun success(path: String) {
                    hideLoading()
                    if (shareAs == "EMAIL") {
                        // Throws if estimate is null.
                        sendMail(path, estimate!!, shareAs)
                    } else if(shareAs == "PDF"){
                        sharePDF(path)
                    } else if(shareAs == "TEXT"){
                        uploadPdf(path, estimate, shareAs, "")
                    }
                }

                override fun failure() {
                    hideLoading()
                }
            })
    }


    /**
     * Asks for a recipient address, then uploads the PDF. The upload in turn calls storeSendMail.
     */
    fun sendMail(path: String, estimate: Estimate, shareAs : String) {
        Log.d("TAG",    "storeSendMail "    + Constants.USER_ID         + " "
                                            + Constants.payment_url     + " "
                                            + Constants.business?.name  + " "
                                            + Constants.business?.paypal   + estimate.estimate_number + estimate.estimate_date + " "
                                            + Constants.business?.currency + " "
                                            + estimate.total             + " "
                                            + "2.00")

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Send via Email")

        val viewInflated = layoutInflater.inflate(R.layout.item_edit_text, null)
        val input = viewInflated.findViewById<EditText>(R.id.input)
        // The field is prefilled with the client's stored email.
        input.setText(estimate.client?.email)

        builder.setView(viewInflated)

        builder.setPositiveButton(R.string.ok) { dialog, which ->
            val email = input.text.toString().trim()

            // The address must be longer than four characters and match the platform email
            // pattern. If it fails, a toast is shown and the dialog closes without sending,
            // because AlertDialog buttons dismiss it.
            if (email.length > 4 && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                uploadPdf(path, estimate, shareAs, email)
            } else {
                showToast("Invalid Email Address")
            }
        }
        builder.setNegativeButton(R.string.cancel) { dialog, which -> dialog.cancel() }

        builder.show()
    }

    /**
     * Escapes HTML special characters, so "A&B" becomes "A&amp;B". A null value is escaped as the
     * text "null".
     */
    private fun htmlText(value: Any?): String = TextUtils.htmlEncode(value.toString())

    /**
     * Makes two independent Firestore writes: a tracking record with status "init" under the
     * user's id, and the mail document. Each one hides the loading indicator when it completes.
     * Constants.business must be non-null, and so must its currency; with no paypal the payment
     * link is left out.
     */
    fun storeSendMail(fireStorePath: String, estimate: Estimate, email : String, uri: Uri) {
        // The loading indicator is shown once, but each of the two writes below hides it on its
        // own completion.
        showLoading()

        val hashdata = hashMapOf(
            "estimate_number" to estimate.estimate_number,
            "email_to"      to email,
            "attachment"    to fireStorePath,
            "paypal"        to Constants.business!!.paypal,
            "date"          to Timestamp(Date()),
            "status"        to "init"
        )
         // The document id joins the estimate number and a timestamp to the second. Each send gets
         // its own record, but two sends in the same second share one id.
         FirebaseFirestore.getInstance().collection(Constants.SEND_EMAIL)
            .document(Constants.USER_ID.toString())
            .collection("email")
            .document("${estimate.estimate_number}_${SimpleDateFormat("yyyy_MM_dd__HH_mm_ss").format(Calendar.getInstance().time)}")
            .set(hashdata)
            ?.addOnSuccessListener{
                Log.d("TAG", "addOnSuccessListener " + it)
                hideLoading()
            }
            ?.addOnFailureListener{
                Log.d("TAG", "addOnFailureListener " + it.toString())
                showToast(it.message.toString())
                hideLoading()
            }


        // Payment link is only added for currencies the payment page supports
        val sur = if ((Constants.business?.paypal?.length ?: 0) > 0 &&
            Constants.business?.currency!!.length > 0 &&
            listOf(
                "AUD", "BRL", "CAD", "CHF", "CZK", "DKK", "EUR", "GBP", "HKD", "HUF", "IDR", "ILS", "JPY", "MXN",
                 "MYR", "NOK", "NZD", "PHP", "PLN", "RUB", "SEK", "SGD", "TWD", "USD") .contains(Constants.business?.currency)) {
            "<a href = 'https://payment.acme.example?name=${queryParam(Constants.business?.name)}" +
                    "&email=${queryParam(Constants.business?.paypal)}&invoice_id=${queryParam(estimate.estimate_number)}&estimate_date=${queryParam(estimate.estimate_date)}" +
                    "&amount_currency=${queryParam(Constants.business?.currency)}&amount=${queryParam(estimate.total)}&surcharge=${queryParam(Constants.surcharge)}" +
                    "' target = '_blank' style = 'padding: 10px 36px; background: #EEEEEE; border-radius: 600px; box-shadow: 0 1px 3px 0 rgba(0, 0, 0, 0.1), 0 1px 2px 0 rgba(0, 0, 0, 0.06)'><img src = 'https://payment.acme.example/img/paypal_button.png' alt='logo' style = 'width: auto; height: 24px;vertical-align: middle;'></a><br>"
        } else {
            ""
        }

        // Every interpolated value is escaped with htmlText. The payment link in sur is inserted
        // as built.
        val html = "<body style = 'background-color: #F8F8F8; font-family: HelveticaNeue-Light,Helvetica Neue Light,Helvetica Neue,Helvetica,Arial,Lucida Grande,Sans-serif;'>" +
                        "<div style = 'text-align: center; padding: 3em;'>" +
                            "<div style = 'max-width:600px;margin-left:auto;margin-right:auto'>" +
                                "<div><div style = 'border: 1px solid #dcdcdc;background-color:white;padding:4% 5%;'>" +
                                "<a href = 'https://acme.example/' target = '_blank'><img src = 'https://payment.acme.example/img/logo-black.png' style = ''></a>" +
                                "<p style = 'font-size: 36px; font-weight: bold;margin-bottom: 0px;color:#000000;'>Invoice Maker</p>" +
                                "<p style = 'font-size: 15px;color:#707070;'>Invoice #${htmlText(estimate.estimate_number)} has been issued on ${htmlText(estimate.estimate_date)}</p>" +
                                "<p style = 'font-size: 26px; color:#333333; font-weight: bold; margin-bottom: 0px; margin-top: 30px;'>${htmlText(Constants.business?.name)}</p>" +
                                "<p style = 'font-size: 15px; color:#000000; margin-top: 5px; margin-bottom: 30px;'>Paypal Address : <b>${htmlText(Constants.business?.paypal)}</b></p>" +
                                "<p style = 'font-size: 22px; color:#333333; font-weight: normal; margin-bottom: 36px;'>Amount Due : <b>${htmlText(Constants.business?.currency)}${htmlText(estimate.total)}</b></p>" + sur +
                                "<br></div>" +
                                "<div style = 'border-right:1px solid #dcdcdc;border-left:1px solid #dcdcdc;display:block;background-color:white;padding:4% 5%;color:#707070'>" +
                                "<div style = 'display:block'>" +
                                "<div style = 'font-size:16px;line-height:1.7;border:1px solid #dcdcdc;display:block;background-color:#ebf8ff;padding:2.5% 2.5%;color:#5f5f5f;border-radius:5px;text-align: left'>Thank you for your business.</div><br>" +
                                "<p style = 'font-size:16px;line-height:1.7;text-align: left'>Thank you,<br><b>Acme Apps</b><br></p>" +
                                "</div>" +
                                "</div>" +
                                "<div style = 'background:#eaeaea;border:1px solid #dcdcdc;display:block;padding:4% 5%;color:#5a5a5a;text-align:center'>To contact Acme Apps, you can reply to this email directly.</div>" +
                                "</div></div></div></body>"


        // The mail document holds "to", plus a "message" map with subject, HTML body and one
        // attachment. The attachment is referred to by the Storage download URL.
        val data: MutableMap<String, Any> = HashMap()
        data["to"] = email
        data["message"] = hashMapOf(
            "subject" to "Invoice from "+Constants.business?.name.toString(),
            "html" to html,
            "attachments" to listOf(
                hashMapOf(
                    "filename" to "Estimate ${estimate.estimate_number}.pdf",
                    "path" to fireStorePath
                )
            )
        )

        // This write is separate from the tracking record above, and either one can succeed
        // without the other.
        FirebaseFirestore.getInstance().collection(Constants.EMAIL)
            .add(data)
            ?.addOnSuccessListener {
                Log.d("TAG", "addOnSuccessListener " + it)
                showToast("Email Sent Successfully")
                hideLoading()
            }
            ?.addOnFailureListener {
                Log.d("TAG", "addOnFailureListener " + it.toString())
                showToast(it.message.toString())
                hideLoading()
            }
    }

    /**
     * When offline, it shows a dialog whose Retry button calls this method again with the same
     * arguments, and returns without uploading.
     */
    private fun uploadPdf(path: String, estimate: Estimate?, shareAs : String, email : String) {
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(
                    getString(R.string.retry),
                    DialogInterface.OnClickListener { dialogInterface, i -> uploadPdf(path, estimate, shareAs, email) })
                .setNegativeButton(getString(R.string.cancel), DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.cancel() })
                .create()
                .show()

            return
        }

        showLoading()
        // Wraps the local PDF path as a file URI for putFile.
        val uri = Uri.fromFile(File(path))
        uploadFile(uri, estimate, shareAs, email)
    }

    /**
     * The storage path depends only on user and estimate number, so uploading the same estimate
     * again reuses the same object path. Throws if estimate is null.
     */
    private fun uploadFile(uri: Uri, estimate: Estimate?, shareAs: String, email : String) {
        val fileRef: StorageReference = Constants.firebaseStorage.reference.child(Constants.database)
            .child(Constants.USER_ID.toString())
            .child("invoices")
            .child("Estimate ${estimate!!.estimate_number}")
            .child("Estimate ${estimate.estimate_number}")

        // Uploads first, then fetches the download URL, and acts only once both steps succeed.
        fileRef.putFile(uri)
            ?.addOnSuccessListener {
                fileRef.downloadUrl.addOnSuccessListener { downloadUri ->
                    hideLoading()
                    // "EMAIL" hands the URL on to storeSendMail. "TEXT" shares the URL as plain
                    // text. Any other value does nothing further.
                    if (shareAs == "EMAIL") {
                        storeSendMail(downloadUri.toString(), estimate, email, uri)
                    } else if (shareAs == "TEXT") {
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, downloadUri.toString())
                        startActivity(Intent.createChooser(intent, "Share By"))
                    }
                }.addOnFailureListener {
                    hideLoading()
                    showToast(it.message.toString())
                }
            }
            ?.addOnFailureListener {
                hideLoading()
                showToast(it.message.toString())
            }

            ?.addOnProgressListener { it ->
                val progress = 100.0f * it.bytesTransferred / it.totalByteCount
                // Progress is the percentage of bytes sent. For example, 512 of 2048 bytes shows
                // "Uploading 25 %".
                progressDialog?.setMessage("Uploading " + Math.round(progress) + " %")
            }
    }


    /**
     * Shares the local PDF file with the business profile's subject and message text.
     */
    fun sharePDF(path: String){
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, Constants.business?.subject)
        intent.putExtra(Intent.EXTRA_TEXT, Constants.business?.message)
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
        intent.type = "application/pdf"

        // The path is remembered so that onActivityResult can remove the file.
        sharedPdfPath = path
        startActivity(Intent.createChooser(intent, "Share By"))
    }

    /**
     * Deletes the remembered PDF file. Any exception is caught and ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            File(sharedPdfPath).delete()
        } catch (e: Exception){

        }
    }


    /**
     * Asks before deleting, and only the Delete button calls deleteEstimate.
     */
    private fun confirmDelete() {
        // The Cancel button only closes the dialog.
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setTitle("Confirm Deletion")
            .setMessage("Are you sure you want to delete this estimate ?")
            .setPositiveButton("Delete", DialogInterface.OnClickListener{ dialogInterface , i ->
                deleteEstimate()
            })
            .setNegativeButton("Cancel", DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.cancel() })
            .create()
            .show()
    }

    /**
     * When offline, Retry calls this method again. It deletes only when the intent carries
     * "estimateID", and finishes on success.
     */
    private fun deleteEstimate() {
        if (!isNetworkConnected()) {
            noInternetAlertBuilder().setPositiveButton(getString(R.string.retry), DialogInterface.OnClickListener{
                    dialogInterface , i ->  deleteEstimate() })
                .setNegativeButton(getString(R.string.cancel), DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.cancel() })
                .create().show()
            return
        }
        showLoading()

        val estimateID = intent.getStringExtra("estimateID")

        if (estimateID != null) {
            Constants.firebaseFirestore
                ?.collection("estimates")
                ?.document(estimateID)
                ?.delete()
                ?.addOnSuccessListener {
                    hideLoading()
                    finish()
                }
                ?.addOnFailureListener {
                    showToast("Error adding estimate " + it.message)
                    hideLoading()
                }
        }

    }


    /**
     * Saves the current screen contents with isOpen forced to false. Unlike save, it does not
     * check for a client or items.
     */
    fun markAsClosed() {
        showLoading()

        val listUnits = ArrayList<String>()
        for (position in 0 until selectedItems.size) {
            listUnits.add(selectedItemsCounts[position])
        }

        val estimate = Estimate(
            estimate_number,
            tvDate.text.toString(),
            Constants.business?.currency,
            tvSubtotal.text.toString(),
            discount.toString(),
            tvTax.text.toString(),
            tvTotal.text.toString(),
            etNotes.text.toString(),
            selectedItems,
            listUnits,
            selectedClient,
            etTerms.text.toString(),
            false,
            selectedAttachments
        )

        // The card that calls this is visible only in edit mode, so the set branch is the one
        // normally taken.
        val estimateGson = intent.getStringExtra("estimateGson")
        val estimateID = intent.getStringExtra("estimateID")
        if (estimateGson != null && estimateID != null) {
            Constants.firebaseFirestore
                ?.collection("estimates")
                ?.document(estimateID)
                ?.set(estimate)
                ?.addOnSuccessListener {
                    hideLoading()
                    finish()
                }
                ?.addOnFailureListener {
                    showToast("Error adding estimate " + it.message)
                    hideLoading()
                }
        } else {
            Constants.firebaseFirestore
                ?.collection("estimates")
                ?.add(estimate)
                ?.addOnSuccessListener {
                    if (!Constants.IS_PREMIUM_MEMBER) {
                        MySharedPreferences.putData(
                            this, getTodayDate() + "estimate", "true"
                        )
                    }
                    hideLoading()
                    finish()
                }
                ?.addOnFailureListener {
                    showToast("Error adding estimate " + it.message)
                    hideLoading()
                }
        }
    }

    /**
     * Clears the shared lists in place, so any screen holding the same list objects sees them
     * empty. editedEstimate is not reset here.
     */
    override fun onDestroy() {
        super.onDestroy()
        selectedClient = null
        selectedItems.clear()
        selectedItemsCounts.clear()
        selectedAttachments.clear()
    }

    /**
     * Leaves without saving only when neither a client nor any item is selected. Otherwise it
     * saves like the save button and finishes only on success; on failure it shows a toast and
     * stays.
     */
    override fun onBackPressed() {
        if (selectedClient == null && selectedItems.size == 0) {
            super.onBackPressed()
        } else {
            showLoading()

            val listUnits = ArrayList<String>()
            for (position in 0 until selectedItems.size) {
                listUnits.add(selectedItemsCounts[position])
            }

            val estimate = Estimate(
                estimate_number,
                tvDate.text.toString(),
                Constants.business?.currency,
                tvSubtotal.text.toString(),
                discount.toString(),
                tvTax.text.toString(),
                tvTotal.text.toString(),
                etNotes.text.toString(),
                selectedItems,
                listUnits,
                selectedClient,
                etTerms.text.toString(),
                isOpen,
                selectedAttachments
            )

            val estimateGson = intent.getStringExtra("estimateGson")
            val estimateID = intent.getStringExtra("estimateID")
            if (estimateGson != null && estimateID != null) {
                Constants.firebaseFirestore
                    ?.collection("estimates")
                    ?.document(estimateID)
                    ?.set(estimate)
                    ?.addOnSuccessListener {
                        hideLoading()
                        finish()
                    }
                    ?.addOnFailureListener {
                        showToast("Error adding estimate " + it.message)
                        hideLoading()
                    }
            } else {
                Constants.firebaseFirestore
                    ?.collection("estimates")
                    ?.add(estimate)
                    ?.addOnSuccessListener {
                        if (!Constants.IS_PREMIUM_MEMBER) {
                            MySharedPreferences.putData(this,
                                getTodayDate() + "estimate", "true"
                            )
                        }
                        hideLoading()
                        finish()
                    }
                    ?.addOnFailureListener {
                        showToast("Error adding estimate " + it.message)
                        hideLoading()
                    }
            }

        }
    }
}
