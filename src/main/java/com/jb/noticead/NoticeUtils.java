/*
 * Fetches notification ads from a server, reports show and click statistics back to it, loads ad
 * images through a private disk cache, and keeps scheduling state in the default
 * SharedPreferences. AdDataTask runs parseNoticeAdData off the main thread. That method POSTs
 * through getNoticeDataStr, gunzips the reply, parses the XML into one NoticeAdData and posts it
 * to a Handler, with the next request interval in arg1. Every POST carries the pipe-joined device
 * descriptor built by getVpsStr. Each HTTP helper builds its own client from createHttpClient and
 * shuts it down in a finally block. The preference accessors each read or write one fixed key, so
 * timing state such as the last notice time survives process restarts.
 */
package com.jb.noticead;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.text.format.Time;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * Notification的工具类
 * 
 */
public class NoticeUtils {

    /**
     * Returned by getVersionName, so it becomes the seventh field of the vps string.
     */
    public static final String SDK_VERSION = "1.0";
    // The ad server's address; the system property noticead.host points it elsewhere (the stand-in).
    public static final String HOST = System.getProperty("noticead.host", "http://notice.example/adsys/");
    /**
     * Ends with "?" because addParams appends "pid=" straight after the URL with no separator.
     */
    public static final String URL_PUSH_NOTIFY = HOST + "get_notify_pv.php?";
    /**
     * Has no query separator; getUploadResult sends its values as a form body rather than in the
     * URL.
     */
    public static final String URL_UPLOAD_DATA = HOST + "getdailydata_stime.php";

    /**
     * Written as the first field of the vps string.
     */
    public static final int protocol = 2;
    /**
     * Sent as the "pversion" form field in both the ad request and the statistics upload.
     */
    public static final String pversion = "1";

    /**
     * Form field names under which getUploadResult sends its rst and est arguments.
     */
    public static final String SHOWPARAMS_NAME = "rst";
    public static final String NO_SHOWPARAMS_NAME = "est";
    /**
     * StartNoticeService skips starting the service when a package with this name is installed.
     */
    public static final String REMOVEAD_PLUGIN_PACKAGENAME = "com.jb.gokeyboard.plugin.removeads";

    /**
     * Values for Message.what; parseNoticeAdData sends only MSG_RECEIVE_DATA_SUCCESS and
     * MSG_RECEIVE_DATA_FAILE.
     */
    public static final int MSG_RECEIVE_DATA_SUCCESS = 1001;
    public static final int MSG_RECEIVE_DATA_FAILE = 1002;
    public static final int MSG_UPLOAD_DATA = 2001;
    public static final int MSG_CHECK_EFFECTINSTALL = 2002;
    /**
     * Keys in the default SharedPreferences; each get/set pair further down reads and writes
     * exactly one of them.
     */
    public static final String KEY_TIME_NOTICEAD = "key6_time_noticead";
    public static final String KEY_NEXTTIME_NOTICEAD = "key6_nexttime_noticead";
    public static final String KEY_FIRST_NOTICE_TIME = "key6_first_notice_time";
    public static final String KEY_FAIL_GETNOTICE = "key6_fail_getnotice";
    public static final String KEY_STATISTICES_NOTICEAD = "key6_statistices_noticead";
    public static final String KEY_STATISTICES_NOSHOW = "key6_statistices_noshow";
    /**
     * Read and written only by GetUpdateUseInfotime and SetUpdateUseInfotime.
     */
    private static final String KEY_UPLOAD_DATA = "key_upload_data";
    /**
     * Set to true by addRemoveAdWithLocal; nothing in this class clears it.
     */
    private static final String REMOVE_AD_WITH_LOCAL_KEY = "Remove_Ad_With_Local";

    public static void StartNoticeService(Context ct) {
        // The ad-removal checks apply only when the host package name equals this one; any other
        // host always starts the service. The local flag is a plain preference read and is tested
        // first; the package lookup runs only when the flag is false.
        if (ct.getPackageName().equals("com.jb.gokeyboard")
                && (checkRemoveAdWithLocal(ct) || isInstallOuterPackage(
                        ct, REMOVEAD_PLUGIN_PACKAGENAME) != null)) {
            return;
        }
        // An explicit intent to NoticeService in the caller's own package; calling startService on
        // an already running service delivers another start command instead of creating a second
        // instance.
        Intent server = new Intent(ct, NoticeService.class);
        ct.startService(server);
    }
    
    /**
     * 
     * 负责解析获得的xml格式广告信息
     * 
     * @param context 应用上下文
     * @param url 广告数据地址
     * @param handler 回调与请求数据的线程处理
     */
    public static void parseNoticeAdData(Context context, String url,
            Handler handler) {

        // Performs blocking network I/O on the calling thread, which is why AdDataTask calls it
        // from doInBackground. A null result skips parsing and falls through to the failure
        // message at the end.
        String content = getNoticeDataStr(context, url);
        if (content != null) {

            NoticeAdData noticeAdData = null;

            String date =null;

            // 86,400,000 ms is the interval reported in arg1 when the XML has no ntime element.
            int ntime = 24*60*60*1000;//默认1天发一次请求
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(content));
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {

                    case XmlPullParser.START_TAG:

                        if (parser.getName().equals("ntime")) {
                            // Non-numeric text makes parseInt throw; the outer catch then reports
                            // the whole response as a failure. Zero becomes 900,000 ms (15
                            // minutes); a negative value is passed on unchanged.
                            ntime = Integer.parseInt(parser.nextText());
                            if (ntime==0) {
                                ntime = 15*60*1000;//为0时15分钟后再请求
                            }
                        }else if(parser.getName().equals("date")){
                            // The date is copied only into ads that start after it, so a date
                            // element placed after the ad element is parsed but never applied.
                            date = parser.nextText();
                        }else if (parser.getName().equals("ad")) {
                            // Each ad tag replaces the previous object, so when the document holds
                            // several ads only the last one reaches the handler. Fields in later
                            // tags fill the current object.
                            noticeAdData = new NoticeAdData();
                            if (date !=null) {
                                noticeAdData.setDate(date);
                            }
                        }

                        // Runs for every start tag, including the one just handled above; "ad",
                        // "date" and "ntime" match none of the field names, so they are not stored
                        // twice. Field tags before the first ad tag are ignored.
                        if (noticeAdData != null) {

                            if (parser.getName().equals("id")) {
                                noticeAdData.setId(parser.nextText());

                            } else if (parser.getName().equals("push_type")) {
                                noticeAdData.setPushType(parser.nextText());

                            } else if (parser.getName().equals("package_name")) {
                                noticeAdData.setPackageName(parser.nextText());

                            } else if (parser.getName().equals("url")) {
                                noticeAdData.setPushUrl(parser.nextText());

                            } else if (parser.getName().equals("app_title")) {
                                noticeAdData.setAppTitle(parser.nextText());

                            } else if (parser.getName().equals("app_content")) {
                                noticeAdData.setAppContent(parser.nextText());

                            } else if (parser.getName().equals("notify_title")) {
                                noticeAdData.setNotifyTitle(parser.nextText());

                            } else if (parser.getName().equals("notify_content")) {
                                noticeAdData.setNotifyContent(parser
                                        .nextText());

                            } else if (parser.getName().equals("app_icon")) {
                                noticeAdData.setAppIcon(parser.nextText());

                            }  else if (parser.getName().equals("size")) {
                                noticeAdData.setSize(parser.nextText());

                            } else if (parser.getName().equals("number")) {
                                noticeAdData.setNumber(parser.nextText());

                            } else if (parser.getName().equals("update_time")) {
                                noticeAdData.setUpdateTime(parser.nextText());

                            } else if (parser.getName().equals("app_preview")) {
                                noticeAdData.setAppPreview(parser.nextText());

                            } else if (parser.getName().equals("grade")) {
                                noticeAdData.setGrade(parser.nextText());

                            } else if (parser.getName().equals("pixel")) {
                                // Boolean.parseBoolean gives true only for "true" in any letter
                                // case; any other text, or an empty value, gives false.
                                noticeAdData.setLowPixel(Boolean.parseBoolean(parser.nextText()));

                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;

                    }
                    // nextText leaves the parser on the element's END_TAG, so this next call moves
                    // on to the following sibling or parent event.
                    eventType = parser.next();
                }

                // Both branches send MSG_RECEIVE_DATA_SUCCESS. A null obj means the server's XML
                // parsed without error but held no ad, and the handler has to tell this apart from
                // MSG_RECEIVE_DATA_FAILE. arg1 always carries the interval in milliseconds.
                if (noticeAdData != null) {
                    Message msg = Message.obtain();
                    msg.what = MSG_RECEIVE_DATA_SUCCESS;
                    msg.obj = noticeAdData;
                    msg.arg1= ntime;
                    handler.sendMessage(msg);
                }else {
                    Message msg = Message.obtain();
                    msg.what = MSG_RECEIVE_DATA_SUCCESS;
                    msg.obj = null;
                    msg.arg1= ntime;
                    handler.sendMessage(msg);
                }
                // Returning here keeps the failure message below from also being sent after a
                // successful parse.
                return;

            } catch (Exception e) {
            }
        }

        // Reached when the fetch returned null or parsing threw. No interval is set, so arg1 keeps
        // the value Message.obtain gives it.
        Message msg = Message.obtain();
        msg.what = MSG_RECEIVE_DATA_FAILE;
        handler.sendMessage(msg);
    }

    /**
     * Each call builds a new client and connection manager, which the caller shuts down. Both
     * connect and read timeouts are 10,000 ms. Only the "http" scheme on port 80 is registered,
     * so an https URL makes execute throw.
     */
    public final static DefaultHttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();

        // Turn off stale checking.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        // Default connection and socket timeout of 10 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
        HttpConnectionParams.setSoTimeout(params, 10 * 1000);
        // 8,192-byte socket buffer for each connection this client opens.
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // Register the http scheme.
        final SchemeRegistry supportedSchemes = new SchemeRegistry();
        final SocketFactory sf = PlainSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("http", sf, 80));

        // The thread-safe manager lets one client serve several threads. Because each call creates
        // its own manager, shutting one down leaves the clients of other calls untouched.
        final ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);

        return new DefaultHttpClient(ccm, params);
    }
    /**
     * 通过noticUrl获取到相关的信息字符串
     * 
     * @param context 应用上下文
     * @param url 广告数据地址
     * @return 广告数据 xml字符串
     */
    public static String getNoticeDataStr(Context context, String url) {

        // The finally block shuts this client's connection manager down on every exit path,
        // including the return inside the try.
        DefaultHttpClient httpClient = createHttpClient();
        try {

            // 创建HttpPost对象。
            HttpPost post = new HttpPost(url);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Rebuilt on each request, so values such as network type and SIM state reflect the
            // device at the time of the call.
            params.add(new BasicNameValuePair("vps", getVpsStr(context)));
            params.add(new BasicNameValuePair("pversion", pversion));

            // The UnsupportedEncodingException this constructor declares is an IOException, so it
            // lands in the IOException handler below.
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse httpResponse = httpClient.execute(post);

            // Any status other than 200 skips the body and ends in the null return.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {

                HttpEntity httpEntity = httpResponse.getEntity();
                // The body must be gzip data; a plain body makes the GZIPInputStream throw
                // IOException and the method returns null. The return value is fully read before
                // the finally block shuts the connection down.
                return uncompress(httpEntity.getContent());
            }

        } catch (ClientProtocolException e) {

            e.printStackTrace();
        } catch (ConnectTimeoutException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return null;

    }

    /**
     * 上报展现和点击结果
     * 
     * @param context 应用上下文
     * @param url 需要上报的url地址
     * @param rst 展现情况 逗号分割
     * @param est 安装点击情况 逗号分割
     */
    public static boolean getUploadResult(Context context, String url, String rst,String est) {

        // Returns true only when the server answers 200 and its respond element reads exactly
        // "success"; every other outcome, including a caught exception, gives false.
        DefaultHttpClient httpClient = createHttpClient();
        try {

            // 创建HttpPost对象。
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("vps", getVpsStr(context)));
            params.add(new BasicNameValuePair("pversion", pversion));
            params.add(new BasicNameValuePair(SHOWPARAMS_NAME, rst));
            params.add(new BasicNameValuePair(NO_SHOWPARAMS_NAME, est));

            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {

                HttpEntity httpEntity = httpResponse.getEntity();
                // Unlike the ad request, this reply is read as plain text, not gunzipped.
                // EntityUtils uses the entity's declared charset and falls back to ISO-8859-1.
                String res = EntityUtils.toString(httpEntity);
                // Malformed XML makes parseResult return null, which the null check turns into a
                // false result.
                String resultcode = parseResult(res);
                if (resultcode != null && resultcode.equals("success")) {
                    return true;
                }
            }
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return false;

    }

    /**
     * Returns the text of the last respond element, or null when there is none or the XML is
     * malformed. For example, "<r><respond>success</respond></r>" yields "success". The text is
     * not trimmed, so whitespace around the word makes getUploadResult's comparison fail.
     */
    public static String parseResult(String res) {
        String resultcode =null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory
                    .newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(res));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                case XmlPullParser.START_TAG:

                    if (parser.getName().equals("respond")) {
                        resultcode = parser.nextText();
                    }

                    break;
                }
                eventType = parser.next();
            }
            return resultcode;

        } catch (Exception e) {
           // Any value found before the parse error is discarded.
           resultcode = null;
        }
        return resultcode;
    }

    /**
     * 获取网络图片，返回一个ByteBuffer
     * 
     * @param url_str 图片的地址
     * @return 图片的缓存数据
     */
    public static byte[] GetByteBufferFormNet(String url_str) {

        // Loads the whole response body into memory. Returns null on a non-200 status or an
        // IOException.
        DefaultHttpClient httpClient = createHttpClient();
        try {

            // 创建HttpGet对象。
            HttpGet httpGet = new HttpGet(url_str);

            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {

                HttpEntity httpEntity = httpResponse.getEntity();
                // Fully read before the finally block shuts the connection manager down.
                return EntityUtils.toByteArray(httpEntity);

            }
        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * 获得一张图片
     * 
     * @param context 应用上下文
     * @param url 图片资源地址
     * @return bitmap 
     */
    public static Bitmap getBitmap(Context context, String url) {
        // getDir creates the folder if needed and names it with an "app_" prefix. The cache file
        // name is the URL's last path segment, taken with its leading slash. For example,
        // ".../img/a.png" maps to "<dir>/a.png", so two URLs that end in the same segment share
        // one cache file.
        File gostore = context.getDir("noticead", Context.MODE_PRIVATE);
        String imagePath = gostore.getAbsolutePath()
                + url.substring(url.lastIndexOf("/"));

        boolean exist = FileUtils.isFileExists(imagePath);

        byte[] buffer;
        // A cached file is reused on every later call, so an image that changes on the server is
        // not fetched again while the file exists.
        if (exist) {

            buffer = FileUtils.openFile(imagePath);
        } else {

            buffer = GetByteBufferFormNet(url);

        }

        Bitmap bitmap = null;
        if (buffer != null) {
            bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length,
                    null);

            // Only freshly downloaded bytes that decode are written, so an error page or a
            // truncated download never enters the cache, and a cached file is never rewritten.
            if (bitmap != null && !exist) {

                FileUtils.saveFile(imagePath, buffer);
            }
        }
        return bitmap;
    }

    /**
     * 负责多张图片的获取
     * 
     * @param url xml获得的图片地址拼接字符串
     * @return bitmapUrls 地址数组
     */
    public static String[] parseBitmapUrl(String url) {
        // Null or empty input gives null rather than an empty array.
        if (url != null && url.length() != 0) {

            // The pipe is escaped because split takes a regular expression. For example,
            // "a.png|b.png" gives two entries; trailing empty strings are dropped.
            return url.split("\\|");
        }
        return null;
    }

    /**
     * 为url添加参数
     * 
     * @param url 需要处理的URL
     * @param productId 对应的产品ID
     * @param lang 对应的lang
     * @return 返回处理后的URL
     */
    public static String addParams(Context context, String url,
            String productId, String lang) {

        // The URL is appended as is, so it must already end in "?" or "&", as URL_PUSH_NOTIFY
        // does. None of the values is URL-encoded.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(url).append(
                "pid=" + productId).append(
                "&lang=" + lang).append(
                "&userid=" + DeviceUuidFactory.getDeviceId(context));
        return stringBuilder.toString();
    }

    public static String addParams(Context context, String url,
            String productId, String lang, boolean isNoad) {

        // Same output as the overload above plus "&rp=1"; the value of isNoad is never read, so
        // choosing this overload alone adds the parameter.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(url).append(
                "pid=" + productId).append(
                "&lang=" + lang).append(
                "&userid=" + DeviceUuidFactory.getDeviceId(context)).append("&rp=1");
        return stringBuilder.toString();
    }

    /**
     * 获得语言
     * 
     * @return 返回语言的缩写字符串
     */
    public static String getLang() {

        // Locale.equals needs an exact match, so only zh, zh_CN, ja, ja_JP, ko and ko_KR are
        // recognised; zh_TW, for example, falls through to "en".
        return Locale.getDefault().equals(Locale.CHINESE)
                || Locale.getDefault().equals(Locale.CHINA) ? "zh"
                : Locale.getDefault().equals(Locale.JAPANESE)
                        || Locale.getDefault().equals(Locale.JAPAN) ? "ja" : 
                        Locale.getDefault().equals(Locale.KOREAN)
                        || Locale.getDefault().equals(Locale.KOREA) ? "ko" : "en";
    }

    /**
     * 格式化时间
     * 
     * @param dateStr 时间字符串
     * @return 返回字符串的日期
     */
    public static CharSequence formatDate(String dateStr) {

        // A new formatter on each call means concurrent callers share no SimpleDateFormat, which
        // is not thread-safe.
        final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        Date date ;
        try {

            // A null or unparsable date shows as the current date instead of throwing.
            if (dateStr != null) {
                date = DATE_FORMAT.parse(dateStr);

            } else {
                date = new Date();
            }
        } catch (ParseException e) {

            date = new Date();
        }
        // Only the exact Locale.CHINESE gets the numeric pattern; zh_CN and every other locale get
        // the month-name pattern.
        return Locale.CHINESE.equals(Locale.getDefault())?DateFormat.format("yyyy-MM-dd", date):DateFormat.format("MMM,dd,yyyy", date);
    }

    public static float formatGrade(String gradeStr) {

        // A null or empty grade gives 4.0; non-numeric text throws NumberFormatException to the
        // caller.
        return (gradeStr != null) && (gradeStr.length() > 0) ? Float.parseFloat(gradeStr) : 4.0f;
    }

    public static String formatNumber(String numberStr) {

        // Any string shorter than six characters is treated as 100000, so every count below
        // 100,000 is shown as 100,000. Values above Integer.MAX_VALUE or non-digits make parseInt
        // throw.
        if (numberStr == null || numberStr.length() < 6) {
            numberStr = "100000";
        }
        
        // The suffix is chosen by getLang. The English branch adds "downloads" with no space, so
        // 250000 becomes "200,000+downloads".
        return  getLang().equals("zh")?formatTxt(Integer.parseInt(numberStr))+"\ufffd\ufffd\ufffd\ufffd":formatTxt(Integer.parseInt(numberStr))+"downloads";
    }

    /**
     * Keeps only the leading digit and rounds down. 250000 becomes "2"+"00"+",000+", giving
     * "200,000+". 1500000 becomes "1million+", while exactly 1000000 fails the first test and
     * gives "1000,000+". Values of 1000 or less are returned as plain digits.
     */
    private static String formatTxt(int cou) {
        String result = String.valueOf(cou);
        if (cou > 1000000) {
            if (getLang().equals("zh")) {
                result = result.substring(0, 1) + filling(result.length() - 6)+"00\ufffd\ufffd+";
            }else {
                result = result.substring(0, 1) + filling(result.length() - 6)+"million+";
            }
        } else if (cou > 1000) {
            result = result.substring(0, 1) + filling(result.length() - 3)+",000+";
        }
        return result;
    }
    /**
     * Returns length - 1 zeros; a length of 1 or less gives an empty string.
     */
    private static String filling(int length){
        String zeros = "";
        for (int i = 1; i < length; i++) {
            zeros +="0";
        }
        return zeros;
    }

    /**
     * 格式化字节大小
     * 
     * @param sizeStr 字节大小字符串
     * @return 返回文件大小格式的字符串
     */
    public static String formatFileSize(Context context, String sizeStr) {

        String fileSize = null;
        if (sizeStr != null && sizeStr.length() > 0) {

            // Non-numeric text makes parseLong throw. Formatter picks the unit and decimal style
            // for the context's locale.
            long size = Long.parseLong(sizeStr);
            fileSize = Formatter.formatFileSize(context, size);
        } else {
            fileSize = "1M";
        }

        return fileSize;

    }

    /**
     * 通过R文件的名字和资源类型名获取该资源的ID
     * @param context
     * @param resName
     * @param resType
     * @return 返回资源id
     */
    public static int getResourceId(Context context, String resName, String resType) {

        // Looks the resource up by name in the host package, so the host app supplies the value
        // without a compile-time R reference. getIdentifier returns 0 when no such resource
        // exists.
        return context.getResources().getIdentifier(resName, resType, context.getPackageName());

    }

    public static void saveCurentTime(Context context) {

        // Stores the current time under KEY_TIME_NOTICEAD, which compareNoticTime later reads.
        setTimeNoticead(context, System.currentTimeMillis());
    }

    /**
     * Returns true when no time was ever saved, or when now is after 22:59:59 local time on the
     * day of the saved time. For example, a time saved at 09:00 gives false until 22:59:59 that
     * day and true from 23:00 onward, including every later day.
     */
    public static boolean compareNoticTime(Context context) {

        long millis = getTimeNoticead(context);
        
        if (millis==0) {
            
            return true;
            
        }else {
            
            Time curTime = new Time();
            curTime.setToNow();
            
            Time lastTime = new Time();
            lastTime.set(millis);
   
            Time endTime = new Time();
            // Time.set takes its arguments as second, minute, hour, so this means 22:59:59.
            endTime.set(59, 59,22, lastTime.monthDay, lastTime.month, lastTime.year);  
            
            return curTime.after(endTime);
        }
        

    }

    public static long getTimeNoticead(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_TIME_NOTICEAD, 0);
    }

    public static void setTimeNoticead(Context context, long value) {
        SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously and returns whether it succeeded; this and every setter
        // below ignore that result.
        Sp.edit().putLong(KEY_TIME_NOTICEAD, value).commit();
    }
    
    public static long getNextTimeNoticead(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_NEXTTIME_NOTICEAD, 0);
    }

    public static void setNextTimeNoticead(Context context, long value) {
        SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(context);
        Sp.edit().putLong(KEY_NEXTTIME_NOTICEAD, value).commit();
    }
    
    public static long getFirstNoticead(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_FIRST_NOTICE_TIME, 0);
    }

    public static void setFirstNoticead(Context context, long value) {
        SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(context);
        Sp.edit().putLong(KEY_FIRST_NOTICE_TIME, value).commit();
    }

    /**
     * False until setFailGetNotice stores a value.
     */
    public static boolean getFailGetNotice(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_FAIL_GETNOTICE, false);
    }

    public static void setFailGetNotice(Context context, Boolean value) {
        SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(context);
        Sp.edit().putBoolean(KEY_FAIL_GETNOTICE, value).commit();
    }
    
    /**
     * Both statistics strings default to empty when nothing has been stored.
     */
    public static String getStatisticesNoticead(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_STATISTICES_NOTICEAD,  "");
    }

    public static void setStatisticesNoticead(Context context, String value) {
        SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(context);
        Sp.edit().putString(KEY_STATISTICES_NOTICEAD, value).commit();
    }
    
    public static String getStatisticesNoShow(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_STATISTICES_NOSHOW, "");
    }

    public static void setStatisticesNoShow(Context context, String value) {
        SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(context);
        Sp.edit().putString(KEY_STATISTICES_NOSHOW, value).commit();
    }


    /**
     * Writes under KEY_UPLOAD_DATA, which GetUpdateUseInfotime reads back with a default of 0.
     */
    public static void SetUpdateUseInfotime(Context ct, long time) {
        SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(ct);
        
        Sp.edit().putLong(KEY_UPLOAD_DATA, time).commit();
    }

    public static long GetUpdateUseInfotime(Context ct) {
        SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(ct);
        return Sp.getLong(KEY_UPLOAD_DATA, 0);
    }

    /**
     * Serves as a presence test: it returns a context for the package when it is installed and
     * null when it is not.
     */
    public static Context isInstallOuterPackage(Context context,
            String pName) {
        Context ct = null;
        try {
            ct = context.createPackageContext(pName,
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return ct;
    }
    
    /**
     * Stays false until addRemoveAdWithLocal has run once.
     */
    public static boolean checkRemoveAdWithLocal(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                REMOVE_AD_WITH_LOCAL_KEY, false);
        
    }
    
    public static void addRemoveAdWithLocal(Context context) {
        final SharedPreferences sp = PreferenceManager.
                getDefaultSharedPreferences(context);
        sp.edit().putBoolean(REMOVE_AD_WITH_LOCAL_KEY, true).commit();
    }

    /**
     * 获得屏幕的宽度
     * @param context 应用上下文
     * 
     * @return 返回屏幕的宽度
     */
    public static int getScreenWidth(Context context) {

        Resources r = context.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        // Gives the portrait width: in landscape the display's height is returned. Any other
        // orientation value falls back to widthPixels.
        if (Configuration.ORIENTATION_PORTRAIT == r.getConfiguration().orientation) {             
            
            return dm.widthPixels;
            
        } else if (Configuration.ORIENTATION_LANDSCAPE == r.getConfiguration().orientation) { 
          
            return dm.heightPixels;
        }
        return dm.widthPixels;
    }

    /**
     * 判断广告类型
     * 
     * @param context 应用上下文
     * @return 是否是低分辨率类型
     */
    public static boolean isLowPixel(Context context) {
        
        Resources r = context.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        // 320 x 480 = 153,600 pixels is the threshold. 320 x 480 itself counts as low (true); 480
        // x 800 = 384,000 does not.
        int pixelsCount = dm.widthPixels*dm.heightPixels;
        return pixelsCount<=320*480?true:false;
    }

    /**
     * 获取sdk 要上报数据
     * 
     * @param ac 应用上下文
     * @return 返回产生的字符串
     */
    public static String getVpsStr(Context ac) {
        
        StringBuilder stringBuilder = new StringBuilder();

        // Fifteen values joined by "|": protocol, platform, device make and model, device id,
        // product id, resolution, SDK version, API level, SIM operator, market flag, storage flag,
        // language, region, network type and root flag. The fields have no names, so only their
        // position identifies them. Values are not escaped, so a "|" inside one would shift the
        // fields after it.
        stringBuilder.append(protocol).append("|").append(
                Get_platformversion()).append("|").append(
                getMachineUID()).append("|").append(getIMEI(ac)).append(
                        "|").append(getProduceId(ac)).append("|").append(getResolution(ac)).append(
                                "|").append(getVersionName(ac)).append(
                                        "|").append(getSdkLevel()).append("|").append(
                                                getSimOperator(ac)).append(
                                                        "|").append(isInstallMarket(ac)).append(
                                                                "|").append(getExternalStorageState()).append(
                                                                        "|").append(getLaugage()).append(
                                                                                "|").append(getRegion(ac)).append(
                                                                                        "|").append(getNetWorkType(ac)).append(
                                                                                                "|").append(isRoot());

        return stringBuilder.toString();

    }
    
    /**
     * 获得产品ID
     * @param ac 应用上下文
     * @return 返回产品ID
     */
    public static String getProduceId(Context ac) {

        // Reads the host app's "noticead_productId" string resource; if it is missing,
        // getResourceId returns 0 and getString throws Resources.NotFoundException.
        return ac.getResources().getString(getResourceId(ac, "noticead_productId", "string"));
    }
    
    public static String Get_platformversion() {

        // Joins "android" directly to the release string, with no separator.
        return "android" + Build.VERSION.RELEASE;
    }

    public static String getMachineUID() {
        // Manufacturer and model separated by one space.
        return Build.MANUFACTURER + " " + Build.MODEL ;
    }

    public static String getIMEI(Context ac) {

       // The value is DeviceUuidFactory's id; this method does not query the telephony service.
       return DeviceUuidFactory.getDeviceId(ac);
    }

    /**
     * 获得屏幕分辨率
     */
    public static String getResolution(Context ac) {

        DisplayMetrics displayMetrics = ac.getResources()
                .getDisplayMetrics();
        
        // Raw pixels as "width_height". Unlike getScreenWidth, the order follows the current
        // orientation.
        return displayMetrics.widthPixels + "_"+ displayMetrics.heightPixels;
    }
   
    /**
     * 获得SDK的版本信息
     */
    public static String getVersionName(Context ac) {
        
        // Ignores the context and always returns SDK_VERSION.
        return SDK_VERSION;
    }
    
    /**
     * 获得系统sdk的版本信息
     */
    public static int getSdkLevel() {

        return Build.VERSION.SDK_INT;
    }

    public static String getSimOperator(Context ac) {

        TelephonyManager telephonyManager = (TelephonyManager) ac
                .getSystemService(Context.TELEPHONY_SERVICE);
        
        // An empty string whenever the SIM is absent or not ready.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {

            return telephonyManager.getSimOperator();

        }
        return "";
    }
    
    /**
     * 是否安装市场 0为否 1为是
     */
    public static int isInstallMarket(Context ac) {
        try {

            // Only whether the lookup throws matters here; the returned context is discarded.
            ac.createPackageContext("com.android.vending", Context.CONTEXT_IGNORE_SECURITY);

            return 1;

        } catch (PackageManager.NameNotFoundException e) {
           e.printStackTrace();
        }

        return 0;
    }
    
    /**
     * 是否存在扩展内存卡 0为否 1为是
     */
    public static int getExternalStorageState() {

        // Only MEDIA_MOUNTED counts as present; read-only media, for example, gives 0.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return 1;
        }
        return 0;
    }
    
    /**
     * 语言
     */
    public static String getLaugage() {

        // Only the language code, without country or variant.
        return Locale.getDefault().getLanguage();
    }

    /**
     * 国家编码信息
     */
    public static String getRegion(Context ac) {

        TelephonyManager telephonyManager = (TelephonyManager) ac
                .getSystemService(Context.TELEPHONY_SERVICE);
        
        // Uses the SIM's country when the SIM is ready, otherwise the country of the default
        // locale.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {

            return telephonyManager.getSimCountryIso();

        }

        return Locale.getDefault().getCountry();
    }
    
    /**
    * 网络类型：WIFI为1，2G为2，3G为3，4G及WIMAX为4，其他为0
    */
    public static int getNetWorkType(Context ac) {

        ConnectivityManager connectivityManager = (ConnectivityManager) ac
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // No active network gives 0.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            
           int type = networkInfo.getType();
           if (type == ConnectivityManager.TYPE_WIFI) {
               return 1;
           }else if (type==ConnectivityManager.TYPE_WIMAX) {
                return 4;
           }else if (type== ConnectivityManager.TYPE_MOBILE) {
               
                // For mobile connections the generation comes from the telephony service's network
                // type; any subtype not listed below gives 0.
                TelephonyManager telephonyManager = (TelephonyManager) ac
                        .getSystemService(Context.TELEPHONY_SERVICE);
                
                int type1 = telephonyManager.getNetworkType();
                
                switch (type1) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                   return 2;
                case TelephonyManager.NETWORK_TYPE_UMTS:   
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:   
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:  
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPAP: 
                   return 3;
                case TelephonyManager.NETWORK_TYPE_LTE:
                  return 4;

                default:
                    break;
                } 
           }
        }
        
        return 0;  
    }

    /**
     * 是否Root 1 表示是
     */
    public static int isRoot() {

        int result = 0;
        File su;

        // PATH entries are separated by ":"; each is checked for a file named "su", and the first
        // match ends the scan with 1.
        String pathStr = System.getenv("PATH");
        String[] pathEles = pathStr.split("\\:");

        for (int i = 0; i < pathEles.length; i++) {
            String path = pathEles[i] + File.separator + "su";

            su = new File(path);
            if (su.exists()) {
                result = 1;
                break;
            }
        }
        return result;
    }

    /**
     * 
     * 将输入流转化成字符串
     * 
     * @param in 输入流
     * @return 返回读取到的字符串
     * @throws IOException 
     */
    public static String inputStream2String(InputStream in) throws IOException {
        // Decodes each chunk of up to 4,096 bytes with the platform default charset. The stream is
        // not closed here.
        StringBuffer out = new StringBuffer();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1;) {
            out.append(new String(b, 0, n));
        }
        return out.toString();
    }

    /**
     * 
     * 将输入流转化成字符串并解压缩
     * @param in 输入流
     * @return 返回解压缩之后的字符串
     * @throws IOException 
     */
    public static String uncompress(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The constructor reads the gzip header at once, so a body without one throws IOException
        // before the loop runs.
        GZIPInputStream gunzip = new GZIPInputStream(in);
        byte[] buffer = new byte[256];
        int n;
        // Reads until read returns -1. ByteArrayOutputStream.toString below decodes with the
        // platform default charset. Neither stream is closed here; the HTTP connection is released
        // in the caller's finally block.
        while ((n = gunzip.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        
        return out.toString();
    }

    /**
     * The single parameter is the ad URL. The result goes out as a Handler message from the
     * background thread rather than through onPostExecute, and the handler runs it on its own
     * looper's thread.
     */
    public static class AdDataTask extends AsyncTask<String, Integer, Void> {
        Handler handler;
        Context context;

        public AdDataTask(Context context, Handler handler) {
            this.handler = handler;
            this.context = context;
            
        }

        @Override
        protected Void doInBackground(String... params) {
            String url = params[0];
            NoticeUtils.parseNoticeAdData(context,url, handler);
            return null;
        }
    }

    public static class LoadPreviewTask extends
            AsyncTask<String, Integer, Boolean> {

        private Context context;
        private Handler handler;

        /**
         * Stays -1 until doInBackground runs, then counts down as the bitmaps load.
         */
        int bitmapCount = -1;

        /**
         * Leaves handler null; doInBackground never uses the handler.
         */
        public LoadPreviewTask(Context context) {
            this.context = context;
        }

        public LoadPreviewTask(Context context, Handler handler) {
            this.context = context;
            this.handler = handler;
        }

        /**
         * Returns true only if every URL yields a bitmap, and false for no URLs. Each successful
         * getBitmap also fills the disk cache, so later loads of the same images read from disk.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            int i;

            int length = params.length;
            if (length == 0) {
                return false;

            }

            bitmapCount = length;
            Bitmap bitmap =null;
            for (i = 0; i < length; i++) {

                bitmap = getBitmap(context, params[i]);

                if (bitmap != null) {
                    bitmapCount--;
                }

            }

            return bitmapCount == 0 ? true : false;
        }

    }

    /**
     * Loads only the first URL, through the same cache as getBitmap. The bitmap, or null on
     * failure, reaches the caller through an onPostExecute override or AsyncTask.get.
     */
    public static class LoadIconTask extends AsyncTask<String, Integer, Bitmap> {

        private Context context;

        public LoadIconTask(Context context) {
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            return getBitmap(context, params[0]);
        }

    }
}
