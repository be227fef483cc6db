/*
 * Describes one firmware project: its name, software version and three download URLs, with create
 * building the concrete type. parseProjects reads a run of Project elements from an XML pull
 * parser. It takes the name and version from attributes and the URLs from the text of child
 * elements. ProjectListFetcher supplies the helpers for reading text and skipping elements.
 */
package com.eltetia.android.ota_client;

import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class ProjectInfo implements Parcelable {

    private static final String P_PROJECT = "Project";
    private static final String A_NAME = "Name";
    private static final String A_SW_VERSION = "SWVersion";
    private static final String P_MCU_URL = "MCUCodeURL";
    private static final String P_BAS_URL = "SmartBasicURL";
    private static final String P_TEST_URL = "TestSmartBasicURL";
    private static final String P_KEYS = "ConfigurationKeys";
    private static final String P_PARAMETERS = "Parameters";

    public abstract String getName();

    public abstract String getSwVersion();

    public abstract String getMcuCodeUrl();

    public abstract String getSmartBasicUrl();

    public abstract String getTestSmartBasicUrl();


    /**
     * The parser must be on the parent element's start tag; the loop ends at that parent's end
     * tag, and the results keep the order of the elements.
     */
    public static List<ProjectInfo> parseProjects(org.xmlpull.v1.XmlPullParser xmlPullParser) throws IOException,
            XmlPullParserException {
        List<ProjectInfo> results = new ArrayList<ProjectInfo>();
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlPullParser.getName();
            // require expects the exact name Project and throws XmlPullParserException on any
            // other child start tag, before the case-insensitive check below runs.
            xmlPullParser.require(XmlPullParser.START_TAG, null, P_PROJECT);
            if (name.equalsIgnoreCase(P_PROJECT)) {

                // A missing Name or SWVersion attribute gives null, and a URL element that is
                // absent leaves its value as an empty string.
                String projectName = xmlPullParser.getAttributeValue(null, A_NAME),
                        swVersion = xmlPullParser.getAttributeValue(null, A_SW_VERSION),
                        mcu = "", bas = "", test = "";
                // readText and skipElement both leave the parser on the child's end tag, so the
                // next call to next moves on to the following sibling.
                while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                    if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    name = xmlPullParser.getName();
                    if (name.equalsIgnoreCase(P_MCU_URL)) {
                        mcu = ProjectListFetcher.readText(xmlPullParser);
                    } else if (name.equalsIgnoreCase(P_BAS_URL)) {
                        bas = ProjectListFetcher.readText(xmlPullParser);
                    } else if (name.equalsIgnoreCase(P_TEST_URL)) {
                        test = ProjectListFetcher.readText(xmlPullParser);
                    } else if (name.equalsIgnoreCase(P_KEYS)) {
                        ProjectListFetcher.skipElement(xmlPullParser);
                    } else if (name.equalsIgnoreCase(P_PARAMETERS)) {
                        ProjectListFetcher.skipElement(xmlPullParser);
                    } else {
                        ProjectListFetcher.skipElement(xmlPullParser);
                    }

                }
                results.add(ProjectInfo.create(projectName, swVersion, mcu, bas, test));
            } else {
                ProjectListFetcher.skipElement(xmlPullParser);
            }
        }

        return results;
    }

    /**
     * Factory for the single concrete implementation; parseProjects builds every entry through it.
     */
    public static ProjectInfo create(String name, String swVersion, String mcuUrl, String bas, String testUrl) {
        return new ProjectInfoImpl(name, swVersion, mcuUrl, bas, testUrl);
    }


}
