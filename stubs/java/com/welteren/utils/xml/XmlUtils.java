// Stand-in for the push library's XML helper: reads the P2PV2 entries of a device lookup reply.
package com.welteren.utils.xml;

import com.welteren.utils.PushLog;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlUtils {

    /**
     * Every element named P2PV2 becomes one entry; id, uuid and SubKey are read from an attribute
     * of that name or, failing that, from a child element. Empty or malformed input gives an empty list.
     */
    public static List<P2PV2> parseP2p(String xml) {
        List<P2PV2> list = new ArrayList<>();
        if (xml == null || xml.trim().isEmpty()) {
            return list;
        }
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("P2PV2");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                P2PV2 p = new P2PV2();
                p.id = value(e, "id");
                p.uuid = value(e, "uuid");
                p.SubKey = value(e, "SubKey");
                list.add(p);
            }
        } catch (Exception e) {
            PushLog.e("XmlUtils", "parseP2p: " + e);
        }
        return list;
    }

    private static String value(Element e, String name) {
        if (e.hasAttribute(name)) {
            return e.getAttribute(name);
        }
        NodeList children = e.getElementsByTagName(name);
        return children.getLength() > 0 ? children.item(0).getTextContent().trim() : null;
    }
}
