package com.ralnelio.invoice.global

import android.os.AsyncTask
import org.json.JSONObject
import java.io.InputStream

/**
 * Reads the currency asset, a JSON object of currency code to symbol, into Constants.currencies,
 * sorted by code; looking up a null code gives null, as the screens expect.
 */
class GetCurrenciesTask : AsyncTask<InputStream, Void, Map<String, String>>() {

    override fun doInBackground(vararg streams: InputStream): Map<String, String> {
        val json = JSONObject(streams[0].bufferedReader().use { it.readText() })
        return json.keys().asSequence().sorted().associateWith { json.getString(it) }
    }

    override fun onPostExecute(result: Map<String, String>) {
        Constants.currencies = result
    }
}
