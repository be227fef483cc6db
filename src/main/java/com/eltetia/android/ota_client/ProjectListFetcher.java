/*
 * Downloads and parses the list of hardware and projects. As an OkHttp callback, it turns a
 * successful response into a list of HardwareItem and passes it, with the raw XML, to the projects
 * listener. A failed call, a non-success status or an XML parse error goes to the error listener.
 * The static helpers read element text and skip whole subtrees, and ProjectInfo uses them as well.
 */
package com.eltetia.android.ota_client;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProjectListFetcher implements Callback {

    private static final String P_PROJECTS = "Projects";
    private static final String P_HARDWARE = "Hardware";

    private ProjectsListener projectsListener;
    private ErrorListener errorListener;

    public ProjectListFetcher(ProjectsListener projectsListener, ErrorListener errorListener) {
        this.projectsListener = projectsListener;
        this.errorListener = errorListener;
    }

    /**
     * Closes the stream even when parsing throws; nextTag moves past the prolog to the root start
     * tag, which must be Projects.
     */
    public static List<HardwareItem> parseProjectList(InputStream in)
            throws IOException, XmlPullParserException {
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(in, null);
            xmlPullParser.nextTag();
            return parseProjectsElement(xmlPullParser);
        } finally {
            in.close();
        }

    }

    private static List<HardwareItem> parseProjectsElement(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        List<HardwareItem> results = new ArrayList<HardwareItem>();
        parser.require(XmlPullParser.START_TAG, null, P_PROJECTS);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Every child element of Projects must be named exactly Hardware, or require throws.
            parser.require(XmlPullParser.START_TAG, null, P_HARDWARE);
            String name = parser.getName();
            if (name.equalsIgnoreCase(P_HARDWARE)) {
                results.add(HardwareItem.parse(parser));
            } else {
                skipElement(parser);
            }
        }
        return results;
    }

    /**
     * Expects the parser on a start tag. If text follows, it is returned and the parser moves to
     * the end tag; for an empty element, next already lands on the end tag, so "" is returned with
     * the parser left there.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * The parser must be on a start tag, or IllegalStateException is thrown. Example for
     * <a><b/></a>, starting at a: depth is 1, start of b makes 2, end of b makes 1, end of a makes
     * 0, which leaves the parser on the end tag of a.
     */
    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }


    @Override
    public void onFailure(Call call, IOException e) {
        errorListener.onError();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
            try {
                // The body is read once into a String, so the same text can go to the listener as
                // raw XML after parsing.
                String responseStr = response.body().string();
                // getBytes uses the platform default charset, and the parser is given no encoding
                // for its input.
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(responseStr.getBytes());

                List<HardwareItem> projects = parseProjectList(byteArrayInputStream);
                projectsListener.onProjectsLoaded(projects, responseStr);
            } catch (XmlPullParserException e) {
                // A parse error goes to errorListener like a failed request. An IOException
                // propagates to OkHttp.
                e.printStackTrace();
                errorListener.onError();
            }
        } else {
            // Only this path closes the response explicitly; on the success path, string()
            // consumes the body.
            response.close();
            errorListener.onError();
        }
    }

    public interface ProjectsListener {
        void onProjectsLoaded(List<HardwareItem> items, String rawXml);
    }

    public interface ErrorListener {
        void onError();
    }
}
