/*
 * Fetches, caches and parses three tabs of recommended software for an ad panel. A request is the
 * memoized header from getRequstStr plus the key and version added by requestNetData, posted
 * through NetWorker. parserData turns the reply into a version, tab titles and three Software
 * lists and passes them to OnPostLoadDataListener. writeToLocal and getLocalVersion store and
 * reload the same data as an object-stream file on external storage in one fixed order: for each
 * of three tabs a title, a count and that many Software objects, then the version. The shared
 * header buffer is guarded by lockObj.
 */
package com.garvolio.advertisement;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.garvolio.advertisement.data.Software;
import com.garvolio.advertisement.networker.NetWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Vector;

public class Util {
	public static final String ICONCACHE = "/advcache";
	private static final String TAG = "Util";
	private static final String REQUESTURL = "http://ads.market.example/crossmarketfe/";
	/**
	 * Built on the first getRequstStr call and reused afterwards, so argument values passed in
	 * later calls never reach it.
	 */
	private static StringBuffer header = null;
	private static final String FILENAME = "adcache";
	/**
	 * Sent inside the header's zt element.
	 */
	private static String zipStr = "gzip";
	private static final Object lockObj = new Object();

	/**
	 * The last flag is true when the data came from the local cache file and false when it came
	 * from a server reply.
	 */
	public static interface OnPostLoadDataListener {
		public void onPostLoadData(String version, ArrayList<String> name,
				ArrayList<Software> Reclist, ArrayList<Software> Neclist,
				ArrayList<Software> Gamelist, boolean isLoadFromCache);
	}

	// 读取本地缓存文件
	public static String getLocalVersion(String path,
			OnPostLoadDataListener listener) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Returns null when external storage is not mounted or the cache file does not exist.
			path = path + "/" + FILENAME;
			File f = new File(path);
			if (f == null || !f.exists()) {
				return null;
			}
			String version = null;
			ArrayList<String> tabName = new ArrayList<String>();
			ArrayList<Software> reclist = new ArrayList<Software>();
			ArrayList<Software> neclist = new ArrayList<Software>();
			ArrayList<Software> gamelist = new ArrayList<Software>();
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = new FileInputStream(f);
				ois = new ObjectInputStream(fis);
				int num = 0;
				String str = null;
				// Reads in exactly the order writeToLocal writes: for tab i a title, a count, then
				// count Software objects into reclist, neclist or gamelist by i.
				for (int i = 0; i < 3; i++) {
					str = (String) ois.readObject();
					tabName.add(str);
					num = ois.readInt();
					switch (i) {
					case 0:
						for (int j = 0; j < num; j++) {
							reclist.add((Software) ois.readObject());
						}
						break;
					case 1:
						for (int j = 0; j < num; j++) {
							neclist.add((Software) ois.readObject());
						}
						break;
					case 2:
						for (int j = 0; j < num; j++) {
							gamelist.add((Software) ois.readObject());
						}
						break;
					}
				}
				// The version comes last, so a truncated or unreadable file throws before this
				// point, the exception is caught and null is returned.
				version = (String) ois.readObject();
				// The listener is only called when a version exists and the first list holds at
				// least one item; the version is returned in either case.
				if (listener != null & version != null) {
					if (tabName != null && tabName.size() > 0 && reclist != null
							&& reclist.size() > 0) {
						listener.onPostLoadData(version, tabName, reclist, neclist,
								gamelist, true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return version;
		}
		return null;
	}

	public static void writeToLocal(String filePath, String version,
			ArrayList<String> tabName, ArrayList<Software> reclist,
			ArrayList<Software> neclist, ArrayList<Software> gamelist) {
		// Nothing is written unless the version is non-empty, there are at least three tab names,
		// all three lists exist and storage is mounted. Tab names after the third are not stored.
		if (version != null && version.length() > 0 && tabName != null
				&& tabName.size() >= 3 && reclist != null && neclist != null
				&& gamelist != null
				&& Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			String path = filePath + "/" + FILENAME;
			try {
				File f = new File(filePath);
				File localVersionFile = new File(path);
				// The directory is created first so createNewFile has a parent to create the file
				// in.
				if (f != null && !f.exists()) {
					f.mkdirs();
				}
				if (localVersionFile != null && !localVersionFile.exists()) {
					localVersionFile.createNewFile();
				}
				// Opening the stream truncates any earlier content, so each call replaces the
				// whole cache.
				fos = new FileOutputStream(localVersionFile);
				oos = new ObjectOutputStream(fos);
				int size = 0;
				for (int i = 0; i < 3; i++) {
					oos.writeObject(tabName.get(i));
					switch (i) {
					case 0:
						size = reclist.size();
						oos.writeInt(size);
						for (int j = 0; j < size; j++) {
							oos.writeObject(reclist.get(j));
						}
						break;
					case 1:
						size = neclist.size();
						oos.writeInt(size);
						for (int j = 0; j < size; j++) {
							oos.writeObject(neclist.get(j));
						}
						break;
					case 2:
						size = gamelist.size();
						oos.writeInt(size);
						for (int j = 0; j < size; j++) {
							oos.writeObject(gamelist.get(j));
						}
						break;
					}
				}
				// Written last to match the read order in getLocalVersion.
				oos.writeObject(version);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (oos != null) {
					try {
						oos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// 向服务器请求推荐列表数据
	public static String requestNetData(Context context, String header,
			String version) {
		// The header is expected to be getRequstStr output, which opens c without closing it. This
		// appends the key and version and closes c, e.g. version "12" ends the body with
		// <mver>12</mver></c>.
		StringBuffer s = new StringBuffer(header);
		s.append("<k>");
		s.append("market");
		s.append("</k>");
		s.append("<mver>");
		s.append(version);
		s.append("</mver>");
		s.append("</c>");
		try {
			// Returns the reply text, or null after a URI or IO error.
			return NetWorker.httpPost(context, REQUESTURL, "utf-8",
					s.toString());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 获得标签头
	public static String getRequstStr(Context context, String UID,
			String sessionId, String clientVersion, String channelCode,
			String productCode) {
		// The lock keeps concurrent first callers from building or reading the shared header at
		// the same time.
		synchronized (lockObj) {
			if (header == null) {
				header = new StringBuffer();
				header.append("<c>");
				header.append("<srqh>");
				header.append("<cv>");
				header.append(clientVersion);
				header.append("</cv>");
				header.append("<ua>");
				header.append(getUserAgent(context));
				header.append("</ua>");
				header.append("<cn>");
				header.append(getPhoneNumber(context));
				header.append("</cn>");
				header.append("<uid>");
				header.append(UID);
				header.append("</uid>");
				header.append("<sid>");
				header.append(sessionId);
				header.append("</sid>");
				header.append("<cc>");
				header.append(channelCode);
				header.append("</cc>");
				header.append("<pc>");
				header.append(productCode);
				header.append("</pc>");
				header.append("<zt>").append(zipStr).append("</zt>");
				header.append("<devi>").append(getIMEI(context)).append("</devi>");
				header.append("</srqh>");
			}
			// The returned string ends after </srqh> and leaves c open for requestNetData to
			// close.
			StringBuffer str = new StringBuffer();
			str.append(header);
			return str.toString();
		}
	}

	// 获得手机的IMEI（国际移动设备识别号）
	public static String getIMEI(Context context) {
		// Stays empty if the telephony service lookup throws.
		String imei = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imei;
	}

	// 获得手机号码
	public static String getPhoneNumber(Context context) {
		String phoneNum = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNum = telephonyManager.getLine1Number();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return phoneNum;
	}

	// 获得手机厂商和型号
	public static String getUserAgent(Context context) {
		String userAgent = "";
		try {
			// Manufacturer and model are joined with no separator.
			userAgent = android.os.Build.MANUFACTURER
					+ android.os.Build.MODEL;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userAgent;
	}

	// 解析服务端返回的数据
	public static void parseSoftList(String xml, OnPostLoadDataListener listener,Context context) {
		// A null or empty reply is ignored, and any exception while parsing is swallowed, so the
		// listener is not called.
		if ((xml != null) && (xml.length() > 0)) {
			try {
				parserData(xml, listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 解析网络返回的数据
	public static void parserData(String desc,
			OnPostLoadDataListener listener) {
		// Stays "0" when the reply has no mver element.
		String version = "0";
		ArrayList<String> tabName = new ArrayList<String>();
		ArrayList<Software> reclist = new ArrayList<Software>();
		ArrayList<Software> neclist = new ArrayList<Software>();
		ArrayList<Software> gamelist = new ArrayList<Software>();
		if ((desc != null) && (desc.length() > 0)) {
			XML root = XMLParser.parser(desc.getBytes());
			// Any root element other than c ends parsing without a callback.
			if (!root.getName().equals("c")) {
				return;
			}
			if (getRequestState(root)) {
				XML mver = root.find1stByName("mver");
				if (mver != null) {
					version = mver.getText();
				}
				// Tabs map by position: first to reclist, second to neclist, third to gamelist.
				// Items of later tabs are parsed and dropped, but their titles are still added,
				// with "" for a missing title so names stay aligned with tab index.
				Vector<XML> tabs = root.findByName("tab");
				for (int i = 0; i < tabs.size(); i++) {
					XML title = tabs.elementAt(i).find1stByName("title");
					if (title != null) {
						tabName.add(title.getText());
					} else {
						tabName.add("");
					}
					Vector<XML> items = tabs.elementAt(i).findByName("item");
					for (int j = 0; j < items.size(); j++) {
						Software s = parseItems(items.elementAt(j));
						switch (i) {
						case 0:
							reclist.add(s);
							break;
						case 1:
							neclist.add(s);
							break;
						case 2:
							gamelist.add(s);
							break;
						}
					}
				}
			}
		}
		// Called only if the first tab yielded at least one item. A non-OK status leaves the lists
		// empty, so no callback happens.
		if (listener != null && tabName != null && tabName.size() > 0 && reclist != null
				&& reclist.size() > 0) {
			listener.onPostLoadData(version, tabName, reclist, neclist,
					gamelist, false);
		}
	}

	/**
	 * Unknown child elements are skipped and missing fields stay "". The constructor takes title,
	 * icon, caption and url in that order.
	 */
	private static Software parseItems(XML node) {
		if (node != null) {
			String title = "";
			String caption = "";
			String icon = "";
			String url = "";
			for (int i = 0; i < node.getChildrenLength(); i++) {
				if (node.getChild(i).getName().equals("title")) {
					title = node.getChild(i).getText();
				} else if (node.getChild(i).getName().equals("caption")) {
					caption = node.getChild(i).getText();
				} else if (node.getChild(i).getName().equals("icon")) {
					icon = node.getChild(i).getText();
				} else if (node.getChild(i).getName().equals("url")) {
					url = node.getChild(i).getText();
				}
			}
			return new Software(title, icon, caption, url);
		}
		return null;
	}

	/**
	 * Succeeds when the first two characters of the text of sc under srsh equal OK ignoring case,
	 * e.g. "ok" or "OK200".
	 */
	private static boolean getRequestState(XML node) {
		return node.find1stByName("srsh")
				.find1stByName("sc").getText().substring(0, 2)
				.equalsIgnoreCase("OK");
	}

	/**
	 * Returns 0 for null, empty or non-integer text such as "1.2".
	 */
	public static int formatInt(String str) {
		int version = 0;
		if ((str != null) && (str.length() > 0)) {
			try {
				version = Integer.valueOf(str).intValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return version;
	}

	/**
	 * Returns the first eight characters of what getMD5ofStr produces, or "" for null content.
	 */
	public static String getMd5(String content) {
		String md5 = "";
		if (content == null) {
			return "";
		}
		md5 = new MD5().getMD5ofStr(content);
		md5 = md5.substring(0, 8);
		return md5;
	}

}
