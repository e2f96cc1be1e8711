/*
 * Reads string and boolean settings from a settings.xml file bundled in the app assets, using
 * XPath to pick the text under /settings/<name>. Each getString call loads and parses the file
 * again through loadDocument. A missing file, a parse error or a missing element each give back
 * the caller's default.
 */
package app.stats;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SettingsReader {

    public static String getString(Context context, String name, String defaultValue) {
        Document document = loadDocument(context, "settings.xml");
        if (document != null) {
            XPath xPath =  XPathFactory.newInstance().newXPath();
            // For name "web_url" this builds "/settings/web_url/text()", which selects that
            // element's text node.
            String expr = String.format("/settings/%s/text()", name);
            try {
                Node node =  (Node) xPath.evaluate(expr,
                        document.getDocumentElement(), XPathConstants.NODE);
                if (node == null) return defaultValue;
                // An attribute node gives its value; any other node, such as the text node matched
                // above, gives its text content.
                if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                    return node.getNodeValue();
                }
                return node.getTextContent();
            } catch (XPathExpressionException e) {
                Log.e("Settings", "Error in read", e);
            }
        }
        return defaultValue;
    }

    public static boolean getBoolean(Context context, String name, boolean defaultValue) {
        String raw = getString(context, name, null);
        // Only the exact lowercase string "true" maps to true, so "TRUE" or "yes" give false, and
        // a missing setting gives defaultValue.
        return raw == null ? defaultValue : raw.equals("true");
    }

    private static Document loadDocument(Context context, String fileName) {
        InputStream stream = null;
        try {
            stream = context.getAssets().open(fileName);
        } catch (IOException ex) {
            // файла нет в assets
        }
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        // Parsing happens only when the asset opened; a missing asset makes the method return
        // null.
        if (stream != null) {
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                return stream != null
                        ? dBuilder.parse(stream)
                        : dBuilder.parse(file);
            } catch (ParserConfigurationException | IOException | SAXException e) {
                Log.e("Settings", "Error in readFile", e);
            } finally {
                // The stream is closed whether parsing worked or not, and an error while closing
                // is ignored.
                try { stream.close(); } catch (IOException e) { }
            }
        }
        return null;
    }

}
