/*
 * Sends a login request in the background and hands the parsed answer back on the UI thread.
 * doInBackground picks the plain or TLS helper from the base URL; either helper POSTs fqdn,
 * groupname and query as form data to the base URL plus a fixed path. On HTTP 200 it reads the
 * JSON body, stores its address and key in postAns and returns the key. onPostExecute then gives
 * postAns to the listener, so setListner must be called before execute for the answer to be
 * delivered.
 */
package com.example.VnProjectDemo;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AsyncTask<PostData,String,String> {
    /**
     * Appended to the caller's base URL, so that base should not end with a slash, or the path
     * gets a double slash.
     */
    private static final String API_URL = "/api/login_check_json_authdemo.php";
    /**
     * JSON member names read from the response body; getString throws JSONException if either is
     * missing.
     */
    private static final String AD_ADDR = "ad_address";
    private static final String KEY = "key";

    private Listner listner;
    /**
     * Written on the worker thread and read in onPostExecute; stays null when no 200 response was
     * parsed.
     */
    private PostAns postAns;

    interface Listner {
        void onSuccess(PostAns postAnswer);
    }

    @Override
    protected String doInBackground(PostData... params) {
        String ret= "";

        // プロトコルによる切り分け
        if( params[0].url.indexOf("http:") >= 0 ) {
            ret = HttpConnect(params);
        }
        else {
            ret = HttpsConnect(params);
        }
        return ret;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // onSuccess also runs after a failed request, then with a null postAns, or with an empty
        // one if the JSON lacked the address.
        if(listner != null) {
            listner.onSuccess(postAns);
        }
    }

    private String HttpConnect(PostData... params) {
        HttpURLConnection c = null;
        InputStreamReader disp = null;
        String ret = "";
        boolean output_flag = false;  // インプットストリームをクローズするか否か

        try {
            URL url = new URL(params[0].url + API_URL );
            StringBuffer postData = new StringBuffer();
            // クエリパラメーターを可変で実装したければこのあたりを修正
            postData.append("fqdn=" + URLEncoder.encode(params[0].fqdn, "UTF-8"));
            postData.append("&groupname=" + URLEncoder.encode(params[0].group, "UTF-8"));
            postData.append("&query=" + URLEncoder.encode(params[0].query, "UTF-8"));
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply fails the 200 check and the method
            // returns "".
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Only the connect phase is limited to 3000 ms; no read timeout is set, so a stalled
            // response can block this worker.
            c.setConnectTimeout(3000);
            OutputStream out = c.getOutputStream();
            out.write(postData.toString().getBytes());

            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder result = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(c.getInputStream()));
                String temp;
                // Lines are joined without separators, which is harmless for JSON.
                while ((temp = bufferedReader.readLine()) != null) {
                    result.append(temp);
                }
                bufferedReader.close();
                if (output_flag)
                    disp.close();
                JSONObject jsonObject = new JSONObject(result.toString());
                // アンサーのセット
                postAns = new PostAns();
                // If the body has no address member, this throws after postAns was created,
                // leaving an empty answer for the listener.
                postAns.SetPostAns(jsonObject.getString(AD_ADDR),jsonObject.getString(KEY));
                // ユーザトークン
                ret = jsonObject.getString(KEY);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("vnet",e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("vnet", e.getMessage());
        }catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Disconnects on every path, including after an exception.
            if (c != null) {
                c.disconnect();
            }
        }
        return ret;
    }

    private String HttpsConnect(PostData... params)  {
        HttpsURLConnection c = null;
        InputStreamReader disp = null;
        String ret = "";
        boolean output_flag = false;

        // URLの整形（プロトコル指定の無い場合はデフォルトでhttpsを付加する）
        if (params[0].url.indexOf("https:") < 0) {
            params[0].url = "https://" + params[0].url;
        }

        try  {
            URL url = new URL(params[0].url + API_URL );
            StringBuffer postData = new StringBuffer();
            // クエリパラメーターを可変で実装したければこのあたりを修正
            postData.append("fqdn=" + URLEncoder.encode(params[0].fqdn, "UTF-8"));
            postData.append("&groupname=" + URLEncoder.encode(params[0].group, "UTF-8"));
            postData.append("&query=" + URLEncoder.encode(params[0].query, "UTF-8"));
            c = (HttpsURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setConnectTimeout(3000);
            OutputStream out = c.getOutputStream();
            out.write(postData.toString().getBytes());
            if (c.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                StringBuilder result = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(c.getInputStream()));
                String temp;
                while ((temp = bufferedReader.readLine()) != null) {
                    result.append(temp);
                }
                bufferedReader.close();
                if (output_flag)
                    disp.close();
                JSONObject jsonObject = new JSONObject(result.toString());
                // アンサーのセット
                postAns = new PostAns();
                postAns.SetPostAns(jsonObject.getString(AD_ADDR),jsonObject.getString(KEY));
                // ユーザトークン
                ret = jsonObject.getString(KEY);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        return ret;
    }

    /**
     * Call before execute, because onPostExecute reads the listener only once, when the task
     * finishes.
     */
    void setListner(Listner listner) {
         this.listner = listner;
    }

}
