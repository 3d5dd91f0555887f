/*
 * Sends HTTP GET or POST requests built from a flat JSON object and returns the response body as
 * text, or the string form of NETWORK_FAILED on any failure. request runs either method on a new
 * thread and reports to an Android Handler: what is REQUEST_SUCCESS with the body in obj, or
 * NETWORK_FAILED. The session cookie lives in ErpConstants.cookieString. It is captured from the
 * first successful POST that returns a Set-Cookie header, and after that it is sent on every GET
 * and POST.
 */
package com.welteren.erp.operate;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welteren.erp.constants.ErpConstants;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpOperate
{
    /** 日志标注. */
    private static final String TAG = HttpOperate.class.getSimpleName(); 
    
    /** 请求超时时间. */
    private static final int REQUEST_TIMEOUT = 5 * 1000;
    
    /** 连接超时时间. */
    private static final int CONNECT_TIMEOUT = 3 * 1000;

    /** 网络请求失败标志. */
    public static final int NETWORK_FAILED = -1;

    /** 请求正常. */
    public static final int REQUEST_SUCCESS = 1;

    /** 请求方式GET. */
    public static final int METHOD_GET = 1;
    
    /** 请求方式POST. */
    public static final int METHOD_POST = 2;
        
    /** 会话COOKIE. */
    public static String cookieString = "";
    
    /**
     * 客户端发送请求方法.
     * 
     */
    public static void request(final Handler handler, final String url, final int methodType, final String data)
    {
        // Each call starts its own thread, so the blocking network work stays off the caller's
        // thread and the outcome comes back only through the handler.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Message msg = handler.obtainMessage();
                    String result_str = null;
                    // Failure is preset, so it is the default until a body has been received.
                    msg.what = NETWORK_FAILED;
                    // Any methodType other than METHOD_POST is sent as a GET, not just METHOD_GET.
                    if(methodType == METHOD_POST)
                    {
                        result_str = requestPost(url, data);
                    }
                    else
                    {
                        result_str = requestGet(url, data);
                    }
                    // Both request methods report failure by returning the text "-1" instead of
                    // null, so that text is what gets compared here.
                    if (String.valueOf(HttpOperate.NETWORK_FAILED).equals(result_str))
                    {
                        msg.what = HttpOperate.NETWORK_FAILED;
                    }
                    else
                    {
                        msg.what = HttpOperate.REQUEST_SUCCESS;
                        msg.obj = result_str;
                    }
                    // The message is handed to the handler's own looper thread, where obj is read
                    // as the response String.
                    msg.sendToTarget();
                }
                catch (Exception e)
                {
                    // If an exception reaches this point, it is only logged and the handler
                    // receives no message at all.
                    Log.e(TAG, e.toString());
                }
            }
        }).start();
    }
    
    /**
     * HTTP请求GET方式.
     * 
     * @param url 请求URL路径
     * @param data 请求JSON数据格式
     * @return 请求结果
     */
    public static String requestGet(String url, String data)
    {
        try
        {
            HttpParams httpParam = new BasicHttpParams();
            // The connect timeout is 3000 ms and the socket read timeout is 5000 ms; the same two
            // values are set again on the client's parameters below.
            HttpConnectionParams.setConnectionTimeout(httpParam, HttpOperate.CONNECT_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParam, HttpOperate.REQUEST_TIMEOUT);

            HttpClient httpClient = new DefaultHttpClient(httpParam);
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                    HttpOperate.CONNECT_TIMEOUT);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HttpOperate.REQUEST_TIMEOUT);

            HttpGet httpGet = new HttpGet(url);
            httpGet.addHeader("Content-Type", ErpConstants.REQUEST_CONTENT_TYPE);
            httpGet.addHeader("User-Agent", ErpConstants.REQUEST_USER_AGENT);
            // A session cookie stored by an earlier successful POST is attached once it is
            // non-empty.
            if (ErpConstants.cookieString.length() > 0)
            {
                httpGet.addHeader("Cookie", ErpConstants.cookieString);
            }
            try
            {
                // Every JSON key becomes a form-encoded query pair, so {"a":"x y","b":"1"} turns
                // into url?a=x+y&b=1.
                if (data != null && !"".equals(data))
                {
                    JSONObject  jsonObject = new JSONObject(data); 
                    Iterator<String> keyIter = jsonObject.keys();
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    while (keyIter.hasNext())
                    {
                        String key = keyIter.next();
                        String value = jsonObject.getString(key);
                        params.add(new BasicNameValuePair(key, value));
                    }
                    String requedtData = EntityUtils.toString(new UrlEncodedFormEntity(params, "UTF-8"));
                    // If the joined text is not a valid URI, the exception goes to the outer catch
                    // and the method returns "-1".
                    httpGet.setURI(new URI(httpGet.getURI().toString() + "?" + requedtData));
                }
            }
            catch (JSONException e)
            {
                // Malformed JSON is only logged, and the GET is still sent, without a query
                // string.
                Log.e(TAG, e.toString(), e);
            }
            HttpResponse response = httpClient.execute(httpGet);
            // Any status other than 200, like any exception, falls through to the "-1" result.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "exception" + e.toString(), e);
        }
        return String.valueOf(NETWORK_FAILED);
    }
    
    /**
     * HTTP请求POST方式.
     * 
     * @param url 请求URL路径
     * @param data 请求JSON数据格式
     * @return 请求结果
     */
    public static String requestPost(String url, String data)
    {
        try
        {
            HttpParams httpParam = new BasicHttpParams();
            // POST uses a fixed 20000 ms for both the connect and read timeouts, not the class
            // constants.
            HttpConnectionParams.setConnectionTimeout(httpParam, 20000);
            HttpConnectionParams.setSoTimeout(httpParam, 20000);

            HttpClient httpClient = new DefaultHttpClient(httpParam);
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                    20000);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);

            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader("Content-Type", ErpConstants.REQUEST_CONTENT_TYPE);
            httpPost.addHeader("User-Agent", ErpConstants.REQUEST_USER_AGENT);
            if (ErpConstants.cookieString.length() > 0)
            {
                httpPost.addHeader("Cookie", ErpConstants.cookieString);
            }
            StringBuffer strBuffer = new StringBuffer();  
            // With null or empty data the POST is sent with no body.
            if (data != null && !"".equals(data))
            {
                JSONObject  jsonObject = new JSONObject(data);    
                int count = 0; 
                Iterator<?> keys = jsonObject.keys();  
                while (keys.hasNext())  
                {  
                    String key = (String) keys.next();  
                    // optString returns the value as text, so numbers and booleans are sent in
                    // their string form.
                    String val = jsonObject.optString(key);
                    count++;
                    // count equals length only at the last key, so "&" goes only between pairs:
                    // {"a":"x y","b":"1"} gives a=x+y&b=1, with the keys themselves left
                    // unencoded.
                    if(count == jsonObject.length())
                    {
                        strBuffer.append(key);  
                        strBuffer.append("=");   
                        strBuffer.append(URLEncoder.encode(val, "UTF-8"));   
                    }
                    else
                    {
                        strBuffer.append(key);  
                        strBuffer.append("=");   
                        strBuffer.append(URLEncoder.encode(val, "UTF-8")); 
                        strBuffer.append("&");  
                    }
                }
                StringEntity stringEntity = new StringEntity(strBuffer.toString(), "UTF-8"); 
                stringEntity.setContentEncoding("UTF-8");
                stringEntity.setContentType(ErpConstants.REQUEST_CONTENT_TYPE);
                // The body is sent as UTF-8 text labelled with the shared request content type.
                httpPost.setEntity(stringEntity);
            }
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                // Cookie headers are only looked at on a 200 response.
                Header[] headers = response.getAllHeaders();
                for (Header temp : headers)
                {
                    String name = temp.getName();
                    String value = temp.getValue();
                    if (name.equals("Set-Cookie"))
                    {
                        // Only the first Set-Cookie value is kept, and only while no cookie is
                        // stored, so later responses never replace it and it stays in use for all
                        // later requests.
                        if(ErpConstants.cookieString.length()<=0)
                        {
                            ErpConstants.cookieString = value;
                            break;
                        }
                    }
                }
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString(), e);
        }
        return String.valueOf(HttpOperate.NETWORK_FAILED);
    } 
}
