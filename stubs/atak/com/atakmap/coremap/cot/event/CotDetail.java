/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.coremap.cot.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One XML element of a CoT event's detail: attributes, child elements and inner text. */
public class CotDetail {
    private final String elementName;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<CotDetail> children = new ArrayList<>();
    private String innerText;

    public CotDetail(String elementName) { this.elementName = elementName; }

    public String getElementName() { return elementName; }

    public void setAttribute(String name, String value) { attributes.put(name, value); }

    public String getAttribute(String name) { return attributes.get(name); }

    public void addChild(CotDetail child) { children.add(child); }

    public List<CotDetail> getChildren() { return children; }

    /** The first direct child with that element name, or null. */
    public CotDetail getChild(String name) {
        for (CotDetail c : children) {
            if (c.elementName.equals(name)) return c;
        }
        return null;
    }

    public String getInnerText() { return innerText; }

    public void setInnerText(String text) { innerText = text; }
}
