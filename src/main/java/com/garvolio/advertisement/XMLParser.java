/*
 * Parses a byte array as UTF-8 with the Android pull parser into a tree of XML nodes. A stack of
 * open elements lets each start tag attach to the nearest unclosed element, and text goes to that
 * element. Parser failures are rethrown as IllegalArgumentException.
 */
package com.garvolio.advertisement;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

//把服务端返回的数据解析成XML树
public class XMLParser {

	// 返回根节点；数据不是合法的XML时抛出IllegalArgumentException
	public static XML parser(byte[] data) {
		XML root = null;
		Deque<XML> open = new ArrayDeque<XML>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new ByteArrayInputStream(data), "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					XML node = new XML();
					node.name = parser.getName();
					// An empty stack means no element is open, so this node becomes the root.
					if (open.isEmpty()) {
						root = node;
					} else {
						open.peek().children.add(node);
					}
					open.push(node);
				} else if (event == XmlPullParser.END_TAG) {
					// Each end tag closes the innermost open element, keeping the stack in step
					// with nesting depth.
					open.pop();
				} else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
					// Text outside every element is dropped; text split around a child, as in
					// "<a>x<b/>y</a>", is appended as "xy".
					open.peek().text.append(parser.getText());
				}
			}
		} catch (XmlPullParserException e) {
			throw new IllegalArgumentException(e);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		// Rejects input with no element at all or with elements left open at the end.
		if (root == null || !open.isEmpty()) {
			throw new IllegalArgumentException("no root element or an element not closed");
		}
		return root;
	}
}
