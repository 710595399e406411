/*
 * Fetches JSON on a background thread and passes the outcome back to a ResultCallback on the UI
 * thread. Start it with execute(urlTemplate, requestId). A null response goes to onError; any
 * other response goes to onResult.
 */
package com.fenrorio.citrusbrowser.request;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenrorio.citrusbrowser.core.ResultCallback;

import org.json.JSONObject;

public class JsonRequestTask extends AsyncTask<String, String, JSONObject> {
    private ResultCallback callback = null;

    public JsonRequestTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Both inputs must be passed; a missing second element throws. An empty or null request id
     * leaves the URL unchanged.
     */
    protected JSONObject requestJson(String... inputs) {

        String url = inputs[0];
        String reqId = inputs[1];

        HttpRequester httpRequester = new HttpRequester();
        if(!TextUtils.isEmpty(reqId)) {
            // placeholder in the url template is replaced by the request id
            url = url.replace("######", reqId);
        }

        return httpRequester.send(url);
    }

    /**
     * The callback must be non-null. AsyncTask runs this on the UI thread through onPostExecute.
     */
    protected void notifyResult(JSONObject result) {
        if(result != null) {
            callback.onResult(result);
        } else {
            callback.onError();
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        notifyResult(result);
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        return requestJson(strings);
    }
}
