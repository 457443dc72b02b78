/*
 * Shows a subscription paywall that builds monthly and yearly price labels from the shared sku
 * details in Constants, lets the user switch between two plan tabs, and starts a subscription for
 * the selected plan. The activity is also the billing handler for the BillingProcessor it creates
 * in onCreate, and billing results come back through the callbacks at the end of the class. The
 * selected plan is held in opened: the tab listeners write it and the purchase button reads it.
 * Prices are read once, in onCreate, from whatever Constants holds at that moment.
 */
package com.ralnelio.invoice.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants

class PurchaseSubscriptionActivity : BaseActivity(),
    BillingProcessor.IBillingHandler {

    /**
     * The selected plan, either "monthly" or "yearly". It starts as "monthly" to match the default
     * label on the purchase button.
     */
    var opened = "monthly"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_subscription)
        // This activity is passed as the handler, so the billing callbacks below run here.
        BillingProcessor(
            this,
            Constants.BILLING_LICENSE_KEY, this
        ).initialize();

        supportActionBar?.hide()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.termsAndCondition).setOnClickListener {
            openURL("https://legal.example/invoice-tos")
        }
        findViewById<TextView>(R.id.privacyPolicy).setOnClickListener {
            openURL("https://legal.example/invoice-privacy?authuser=0")
        }
        findViewById<Button>(R.id.btPurchase).setOnClickListener {
            // Only the exact value "monthly" subscribes to the monthly product. Any other value
            // subscribes to the yearly product.
            if (opened == "monthly") {
                Constants.billingProcess?.subscribe(
                    this,
                    Constants.MONTHLY_SUBSCRIPTION
                )
            } else {
                Constants.billingProcess?.subscribe(
                    this,
                    Constants.YEARLY_SUBSCRIPTION
                )
            }
        }

        val openURL: (String) -> Unit = {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
            startActivity(intent)
        }

        // Regular price is derived back from the sale price and the discount percentage
        val monthlyAmountString =
            "${Constants.currencies?.get(Constants.skuDetailsM?.currency)} ${String.format(
                "%.2f",
                ((Constants.skuDetailsM?.priceLong ?: 0L) / 1000000F) * 100f / (100 - Constants.MONTHLY_DISCOUNT)
            )}"

        // priceLong is in micros, so 4990000 becomes 4.99. With a discount of 50, the regular
        // price is 4.99 * 100 / 50 = 9.98. When the sku details are null, the price falls back to
        // 0 and shows as 0.00.
        val yearlyAmountString =
            "${Constants.currencies?.get(Constants.skuDetailsY?.currency)} ${String.format(
                "%.2f",
                ((Constants.skuDetailsY?.priceLong ?: 0L) / 1000000F) * 100f / (100 - Constants.YEARLY_DISCOUNT)
            )}"


        findViewById<TextView>(R.id.tvMonthlyDiscount).text = "${Constants.MONTHLY_DISCOUNT}% Off"
        findViewById<TextView>(R.id.tvYearlyDiscount).text = "${Constants.YEARLY_DISCOUNT}% Off"

        findViewById<TextView>(R.id.tvMonthlyRegular).text = "Regular Price: $monthlyAmountString/month"
        findViewById<TextView>(R.id.tvYearlyRegular).text = "Regular Price: $yearlyAmountString/year"

        // The sale price is the store price converted from micros, with no discount applied. The
        // currency symbol is looked up by currency code in Constants.currencies.
        val monithlyAmountString =
            "${Constants.currencies?.get(Constants.skuDetailsM?.currency)} ${String.format(
                "%.2f",
                ((Constants.skuDetailsM?.priceLong ?: 0L) / 1000000F)
            )}"
        val yearlyPriceString =
            "${Constants.currencies?.get(Constants.skuDetailsY?.currency)} ${String.format(
                "%.2f",
                ((Constants.skuDetailsY?.priceLong ?: 0L) / 1000000F)
            )}"

        findViewById<TextView>(R.id.tvMonthlyPrice).text = "$monithlyAmountString/month"
        findViewById<TextView>(R.id.tvYearlyPrice).text = "$yearlyPriceString/year"
        // The label starts on the monthly price because opened starts as "monthly".
        findViewById<Button>(R.id.btPurchase).text = "Pay $monithlyAmountString"
        // Highlights the monthly tab, shows the monthly card and hides the annual one, then points
        // the button label and opened at the monthly plan. The annual listener below mirrors this
        // step for step.
        findViewById<TextView>(R.id.tvMonthly).setOnClickListener {
            findViewById<TextView>(R.id.tvMonthly).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<TextView>(R.id.tvAnnual).setBackgroundColor(ContextCompat.getColor(this, R.color.white))

            findViewById<TextView>(R.id.tvMonthly).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<TextView>(R.id.tvAnnual).setTextColor(ContextCompat.getColor(this, R.color.gray))

            findViewById<CardView>(R.id.cvMonthly).visibility = View.VISIBLE
            findViewById<CardView>(R.id.cvAnnual).visibility = View.GONE
            findViewById<Button>(R.id.btPurchase).text = "Pay $monithlyAmountString"
            opened = "monthly"
        }
        findViewById<TextView>(R.id.tvAnnual).setOnClickListener {
            findViewById<TextView>(R.id.tvAnnual).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<TextView>(R.id.tvMonthly).setBackgroundColor(ContextCompat.getColor(this, R.color.white))

            findViewById<TextView>(R.id.tvMonthly).setTextColor(ContextCompat.getColor(this, R.color.gray))
            findViewById<TextView>(R.id.tvAnnual).setTextColor(ContextCompat.getColor(this, R.color.white))

            findViewById<CardView>(R.id.cvMonthly).visibility = View.GONE
            findViewById<CardView>(R.id.cvAnnual).visibility = View.VISIBLE
            findViewById<Button>(R.id.btPurchase).text = "Pay $yearlyPriceString"
            opened = "yearly"
        }
    }

    /**
     * Shows the same toast for every errorCode and does not read the error.
     */
    override fun onBillingError(errorCode: Int, error: Throwable?) {
        showToast("Billing Error")
    }

    /**
     * The only action shown on a successful purchase is this toast. The productId and details are
     * not read.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        showToast("Purchased Successfully")
    }

    override fun onBillingInitialized() {
    }

    override fun onPurchaseHistoryRestored() {
    }

}
