/*
 * Holds one hardware version read from an XML pull parser together with the ProjectInfo list made
 * for it, both read in a single pass by parse.
 */
package com.eltetia.android.ota_client;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

/**
 * One Hardware element of projects.xml: its version as hex text and the projects made for it.
 */
public class HardwareItem {
    private static final String A_HW_VERSION = "HWVersion";

    private final String hwVersion;
    private final List<ProjectInfo> projects;

    public HardwareItem(String hwVersion, List<ProjectInfo> projects) {
        this.hwVersion = hwVersion;
        this.projects = projects;
    }

    /**
     * The parser must sit on the Hardware start tag; it is left on the matching end tag.
     */
    public static HardwareItem parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        // A null namespace matches the plain attribute name; if HWVersion is absent the version is
        // null.
        String version = parser.getAttributeValue(null, A_HW_VERSION);
        // The attribute must be read first, because attributes are readable only on a start tag
        // and parseProjects moves the parser on to the end tag.
        return new HardwareItem(version, ProjectInfo.parseProjects(parser));
    }

    public String hwVersion() {
        return hwVersion;
    }

    public List<ProjectInfo> projects() {
        return projects;
    }
}
