/*
 * Fetches a URL synchronously through one shared OkHttpClient and returns the body as a string.
 * The array variants then turn each _@@_ separator into a comma and substitute a fallback when
 * that string is empty.
 */
package com.lorrilin.network;

import com.lorrilin.utils.JSON;
import com.lorrilin.utils.Strings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

public class HttpClient {

    OkHttpClient client = new OkHttpClient();

    public String Post(String uri) {
        return this.Post(uri, true);
    }

    public String Post(String uri, boolean replaceDoubleQuotes) {
        // Only the URL is set, so OkHttp sends its default GET.
        Request request = new Request.Builder()
                .url(uri)
                .build();

        Response response = null;
        try {
            response = client.newCall(request).execute();
            // Any status other than 200 closes the body and falls through to the empty-string
            // return.
            if (response.code() == 200) {
                String body = response.body().string();
                return replaceDoubleQuotes ? JSON.FixJson(body) : body;
            }
            response.body().close();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure returns the exception text rather than an empty string, so the wrappers
            // below treat it as a non-empty result.
            return e.toString();
        }
        return "";
    }

    public String PostAndGetAsJsonArray(String uri) {
        return this.PostAndGetAsJsonArray(uri, true);
    }

    public String PostAndGetAsJsonArray(String uri, boolean replaceDoubleQuotes) {
        String result = this.Post(uri, replaceDoubleQuotes);
        // An empty body yields "[]" here, while the News variant below yields "" instead.
        if (Strings.isNullOrEmpty(result)) {
            return "[]";
        }
        result = result.replace("_@@_", ","); // turn the _@@_ separators back into commas
        return result;
    }

    public String PostAndGetAsJsonArrayNews(String uri) {
        String result = this.Post(uri, true);
        if (Strings.isNullOrEmpty(result)) {
            return "";
        }
        result = result.replace("_@@_", ","); // turn the _@@_ separators back into commas
        return result;
    }
}
