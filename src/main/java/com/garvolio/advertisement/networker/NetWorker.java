/*
 * Sends HTTP POST requests and downloads images over the network, going through the system's
 * default proxy when the active network is not Wi-Fi. httpPost builds an Apache HttpClient request
 * with the shared timeouts and buffer size, then hands the response body to getString, which
 * unzips it when the response says gzip. getRemoteBitMap opens an HttpURLConnection through
 * getConnection(String, Context), decodes the stream into a Bitmap and writes it as a PNG through
 * saveToLocal. isFromWifi and the instance getConnection share one static ConnectivityManager,
 * created from whichever Context reaches them first.
 */
package com.garvolio.advertisement.networker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.garvolio.advertisement.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class NetWorker {

	private static final String TAG = "Networker";

	/**
	 * Read timeout in milliseconds, used by both httpPost and getConnection(String, Context); it
	 * is public and not final, so callers can change it for later requests.
	 */
	public static int SoTimeout = 15000;

	public static final int ConnectionTimeout = 15000;

	public static final int SocketBufferSize = 10240;

	/**
	 * Created lazily from the first Context that arrives, then reused by every later call,
	 * whatever Context those calls pass.
	 */
	private static ConnectivityManager connect;

	/**
	 * The sequence charset encodes the request body and header elements, and is passed on to
	 * getString. Returns null when the response has no entity; throws IOException when sending
	 * fails or no response arrives, and ClientProtocolException for any status other than 200.
	 */
	public static String httpPost(Context ctx, String reqURI,
			String sequence, String sendBody) throws URISyntaxException,
			IOException {
		String httpResExt = null;
		HttpContext httpContext = new BasicHttpContext();
		URL url = new URL(reqURI);
		HttpPost post = new HttpPost(url.toURI());
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		HttpProtocolParams.setHttpElementCharset(params, sequence);
		// Manufacturer and model are joined with no separator between them.
		HttpProtocolParams.setUserAgent(params, Build.MANUFACTURER
				+ Build.MODEL);
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpClientParams.setRedirecting(params, true);
		HttpConnectionParams.setConnectionTimeout(params, ConnectionTimeout);
		HttpConnectionParams.setSoTimeout(params, SoTimeout);
		HttpConnectionParams.setSocketBufferSize(params, SocketBufferSize);
		post.setParams(params);
		HttpEntity enti = new StringEntity(sendBody, sequence);
		post.setEntity(enti);
		HttpResponse response = null;
		try {
			String proxyHost = Proxy.getDefaultHost();
			// The proxy is used only off Wi-Fi; its host comes from Proxy.getDefaultHost, but the
			// port is fixed at 80 rather than read from the system.
			if (proxyHost != null && !isFromWifi(ctx)) {
				Log.d(TAG, "proxyHost is >>" + proxyHost);
				HttpClient httpclient = new DefaultHttpClient();
				HttpHost proxy = new HttpHost(proxyHost, 80);
				httpclient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
				httpclient.getParams().setParameter(HTTP.CONN_DIRECTIVE,
						HTTP.CONN_KEEP_ALIVE);
				response = httpclient.execute(post, httpContext);
				Log.d(TAG, ">>connect network by gprs successful.");
			} else {
				if (proxyHost != null) {
					Log.d(TAG, "proxyHost is >>" + proxyHost);
				} else {
					Log.d(TAG, "proxyHost is >>null");
				}
				HttpClient httpclient = new DefaultHttpClient();
				response = httpclient.execute(post, httpContext);
			}
		} catch (IOException e) {
			Log.d(TAG, ">>executing connect network...error:" + e.toString(), e);
			throw e;
		} catch (Exception e) {
			Log.d(TAG, ">>executing connect network...error:" + e.toString(), e);
		}
		if (response == null) {
			throw new IOException(" http response null ");
		}
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new ClientProtocolException(" http response protocol error ");
		}
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			// This value is the Content-Encoding header (for example "gzip"), not a text charset,
			// and it is null unless the encoding is gzip; getString decompresses only when it is
			// set.
			String contentCharSet = getContentCharSet(entity);
			InputStream instream = entity.getContent();
			httpResExt = getString(instream, sequence, contentCharSet);
			// Releases the connection resources held by the entity once the body has been read in
			// full.
			entity.consumeContent();
		}
		return httpResExt;
	}

	private static String getContentCharSet(final HttpEntity entity)
			throws ParseException {

		String charset = null;
		if (entity.getContentEncoding() != null) {
			String value = entity.getContentEncoding().getValue();
			if ("gzip".equals(value.toLowerCase().trim())) {
				charset = value;
			}
		}
		return charset;
	}

	private static String getString(InputStream ins, String strEncoding,
			String content_encoding) throws IOException {
		StringBuffer sb = new StringBuffer();
		InputStreamReader br = null;
		BufferedInputStream fis = null;
		GZIPInputStream gzin = null;
		// Every branch decodes the text as UTF-8, whatever strEncoding holds.
		String sEncoding = "UTF-8";
		try {
			fis = new BufferedInputStream(ins);
			if (content_encoding == null) {
				br = new InputStreamReader(fis, sEncoding);
			} else if (content_encoding.toLowerCase().indexOf("gzip") > -1) {
				gzin = new GZIPInputStream(fis);
				br = new InputStreamReader(gzin, sEncoding);
			} else {
				br = new InputStreamReader(fis, sEncoding);
			}
			char[] buf = new char[1024];
			int len = 0;
			if (br != null) {
				while ((len = br.read(buf)) != -1) {
					sb.append(buf, 0, len);
				}
			}
		} finally {
			// Closing the reader also closes the streams it wraps, so the closes below act on
			// streams that are already closed; any exceptions from them are printed, not thrown.
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (gzin != null) {
				try {
					gzin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	public InputStream getConnection(Context context) {

		if (connect == null) {
			connect = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo info = connect.getActiveNetworkInfo();
		HttpClient httpclient = new DefaultHttpClient();
		// 非wifi时读取当前APN的代理设置
		if (info != null && (info.getType() != ConnectivityManager.TYPE_WIFI)) {
			// Only the first row of the preferred-APN query is read, and only its "proxy" column;
			// the cursor is closed before the value is used.
			Uri uri = Uri.parse("content://telephony/carriers/preferapn");
			Cursor cursor = context.getContentResolver().query(uri, null,
					null, null, null);
			if (cursor != null) {
				String proxyStr = cursor.moveToNext() ? cursor.getString(cursor
						.getColumnIndex("proxy")) : null;
				cursor.close();
				if (proxyStr != null && proxyStr.trim().length() > 0) {
					HttpHost proxy = new HttpHost(proxyStr, 80);
					httpclient.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
			}
		}
		return null;
	}

	/**
	 * Returns an unconnected HttpURLConnection with input enabled and the shared timeouts set. Off
	 * Wi-Fi, when a default proxy exists, it routes through that proxy's system host and port.
	 */
	public static HttpURLConnection getConnection(String urlStr, Context ctx) {
		HttpURLConnection httpURLConn = null;
		String proxyHost = Proxy.getDefaultHost();
		try {
			if (proxyHost != null && !isFromWifi(ctx)) {
				java.net.Proxy p = new java.net.Proxy(java.net.Proxy.Type.HTTP,
						new InetSocketAddress(Proxy.getDefaultHost(), Proxy
								.getDefaultPort()));
				URL url = new URL(urlStr);
				httpURLConn = (HttpURLConnection) url.openConnection(p);
			} else {
				URL url = new URL(urlStr);
				httpURLConn = (HttpURLConnection) url.openConnection();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		httpURLConn.setDoInput(true);
		httpURLConn.setConnectTimeout(ConnectionTimeout);
		httpURLConn.setReadTimeout(SoTimeout);
		return httpURLConn;
	}

	public static Bitmap getRemoteBitMap(String urlStr, Context context,
			String uid, String localDir) throws IOException {
		Bitmap bmp = null;
		final String oriUrl = urlStr;
		// A null or empty URL returns null without touching the network.
		if (urlStr != null && urlStr.length() > 0) {
			if (uid != null && uid.length() > 0) {
				int pos = urlStr.lastIndexOf("?");
				if (pos < 0) {
					urlStr += "?uid=" + uid;
				} else {
					urlStr += "&uid=" + uid;
				}
			}
			HttpURLConnection conn = null;
			InputStream is = null;
			try {
				// With a null context, conn stays null and the method returns null.
				if (context != null) {
					conn = getConnection(urlStr, context);
				}
				if (conn != null) {
					conn.connect();
					is = conn.getInputStream();
					bmp = BitmapFactory.decodeStream(is);
					if (bmp != null) {
						// The cache name is built from the URL before uid was appended, so the
						// same image fetched for different uids maps to one file.
						String fileName = Util.getMd5(oriUrl);
						// localDir is joined straight onto Util.ICONCACHE, so it must already end
						// with whatever separator is needed.
						String path = localDir + Util.ICONCACHE;
						saveToLocal(bmp, path, fileName);
					}
				}
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					is.close();
				}
			}
		}
		return bmp;
	}

	private static void saveToLocal(Bitmap bitmap, String folderName,
			String fileName) {
		// A null or blank name skips caching without any error.
		if (fileName == null || fileName.trim().equals("")) {
			return;
		}
		OutputStream os = null;
		try {
			File folder = new File(folderName);
			File file = new File(folderName + "/" + fileName);
			// If the folder or file cannot be created, the method returns quietly and the image is
			// not cached.
			if (!folder.exists()) {
				boolean result = folder.mkdirs();
				if (!result) {
					return;
				}
			}
			if (!file.exists()) {
				boolean result = file.createNewFile();
				if (!result) {
					return;
				}
			}
			os = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static boolean isFromWifi(Context ctx) {
		boolean isWifi = false;
		if (connect == null) {
			connect = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (connect != null) {
			final NetworkInfo info = connect.getActiveNetworkInfo();
			// With no active network this returns false, so callers take the proxy branch whenever
			// a default proxy host exists.
			if (info == null) {
				return isWifi;
			}
			Log.d(TAG, "type>>" + info.getType() + ">>wifi>>"
					+ ConnectivityManager.TYPE_WIFI);
			isWifi = (info.getType() == ConnectivityManager.TYPE_WIFI);
		}
		return isWifi;
	}
}
