package com.ai.ipu.common.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 框架 ipu-common 的替身（stand-in）：用 dom4j 把 XML 读成嵌套的 Map。
 * 每个元素一个 Map：元素名 -> 子元素 Map 的列表，元素名 + "_attr" -> 属性。
 */
public class Dom4jHelper {
	private final Element root;

	public Dom4jHelper(InputStream in) throws Exception {
		root = new SAXReader().read(in).getRootElement();
	}

	public HashMap<String, Object> getAll() {
		return toMap(root);
	}

	private static HashMap<String, Object> toMap(Element element) {
		HashMap<String, Object> map = new HashMap<>();
		Map<String, String> attrs = new HashMap<>();
		for (Attribute attr : element.attributes()) {
			attrs.put(attr.getName(), attr.getValue());
		}
		List<Map<String, Object>> children = new ArrayList<>();
		for (Element child : element.elements()) {
			children.add(toMap(child));
		}
		map.put(element.getName() + "_attr", attrs);
		map.put(element.getName(), children);
		return map;
	}
}
