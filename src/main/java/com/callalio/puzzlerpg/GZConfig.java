/*
 * Loads XML assets into parsed DOM documents and reads named values from them. load parses a base
 * file and a locale-specific sibling, each stored under its asset path. getString runs an XPath
 * lookup over the loaded documents and returns the first non-empty match; getBoolean and getFloat
 * parse that string further. Read and parse errors are printed, not thrown.
 */
package com.callalio.puzzlerpg;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class GZConfig {
    public static String logTag = "GZConfig";

    /**
     * Parsed documents keyed by asset path. getString searches them in HashMap iteration order,
     * which does not follow load order.
     */
    public HashMap<String, Document> documents = new HashMap<>();
    public Context context;
    public XPath xPath = XPathFactory.newInstance().newXPath();

    public GZConfig(Context context) {
        this.context = context;
    }

    /**
     * The old entry is dropped before parsing, so a file that fails to open or parse leaves no
     * document under its name.
     */
    private void readXML(String fileName)
    {
        Log.d(logTag, "readXML: " + fileName);
        if (fileName == null) {
            return;
        }
        if (documents.get(fileName) != null) {
            documents.remove(fileName);
        }
        // try-with-resources closes the asset stream whether or not parsing succeeds.
        try (InputStream in = context.getAssets().open(fileName)) {
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = b.parse(in);
            documents.put(fileName, doc);
            Log.d(logTag, String.format("Successfully read %s", fileName));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Numeric strings are true when non-zero. Otherwise Boolean.valueOf is used: "TRUE" gives
     * true, and a missing key ("") gives false.
     */
    public boolean getBoolean(String key) {
        String str = getString(key);
        try {
            return Integer.parseInt(str) != 0;
        }
        catch (Exception e) {
           return Boolean.valueOf(str);
        }
    }

    /**
     * A missing or non-numeric value logs an error and yields 0.0f.
     */
    public float getFloat(String key) {
        String str = getString(key);
        float result = 0.0f;
        try {
           result = Float.parseFloat(str);
        }
        catch (Exception e) {
            Log.e(logTag, key + " (=" + str + ") is not a float");
        }
        return result;
    }

    public String getString(String key) {
        if (key != null) {
            // For key "speed" this selects the text of any value element named speed, anywhere in
            // the document.
            String xPathStr = String.format("//value[@name='%s']/text()", key);
            try {
                XPathExpression xPathExpression = xPath.compile(xPathStr);
                // Evaluating as STRING gives "" for no match rather than throwing, so an empty
                // result goes on to the next document.
                for (Document doc: documents.values()) {
                    try {
                        String val = (String)(xPathExpression.evaluate(doc, XPathConstants.STRING));
                        Log.d(logTag, String.format("got %s for %s", val, key));
                        if (!val.isEmpty()) return val;
                    } catch (XPathExpressionException e) {
                        e.printStackTrace();
                    }
                }
            } catch (XPathExpressionException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * For file "a.b.xml" and locale "_de", this loads "a.b.xml" and then "a.b_de.xml". The locale
     * is appended as given, with no separator. A file with no dot loads only itself.
     */
    public void load(String file, String locale)
    {
        readXML(file);
        String frag[] = file.split("\\.");
        if (frag.length >= 2) {
            readXML(TextUtils.join(".", Arrays.copyOfRange(frag, 0, frag.length - 1)) + locale + "." + frag[frag.length - 1]);
        }
    }
}
