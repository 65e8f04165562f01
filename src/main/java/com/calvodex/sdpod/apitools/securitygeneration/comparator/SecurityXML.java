/*
 * Reads two security XML files with SAX into in-memory models and reports how they differ, as
 * colored list items in an HTML report and as log records. The models hold url entries (with their
 * params and throttle settings) and JSON templates (with their keys). main takes a new and an old
 * location, either two files or two directories; for directories it pairs security*.xml files by
 * name and lists files found on only one side. compareXML parses one pair, and compare matches url
 * entries by path, roles, method and operation fields before diffing merged properties, params,
 * templates and keys. The static writer must be open before any comparison runs, and the static
 * isEqual flag records whether any difference was seen during the run.
 */
package com.calvodex.sdpod.apitools.securitygeneration.comparator;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SecurityXML extends DefaultHandler {

    static final Logger LOGGER = Logger.getLogger("com.calvodex.sdpod.apitools.securitygeneration");

    /**
     * Shared by every instance and every compared pair; main opens it before the first write and
     * closes it at the end, so writeInFile fails if called while it is still null.
     */
    static PrintWriter writer = null;
    private List<URL> urls = new ArrayList<>();
    /**
     * Keyed by each template's name attribute, so a later template with the same name replaces the
     * earlier one.
     */
    private Map<String, JSONTemplate> jsonTemplates = new HashMap<>();
    /**
     * Holds attributes of the urls element and of any throttle element met before the first url;
     * URL.getProperties merges these under each url's own values.
     */
    private Map<String, String> commonProperties = new HashMap<>();

    /**
     * Absolute path of the parsed file; it is set after parsing and used only to name the file in
     * log messages.
     */
    private String securityFile = null;

    /**
     * Starts true and turns false at the first url element; only a new urls element sets it back,
     * so a throttle tag is routed to the common map or to the current url.
     */
    private boolean isCommonProperty = true;

    /**
     * url, file and template track the element being parsed, so that nested param, file, filename
     * and key tags attach to it; endElement clears them.
     */
    private URL url = null;
    private URL.Param file = null;
    private JSONTemplate template = null;

    /**
     * Static and never reset, so one difference in any file pair of a directory run marks the
     * whole run as unequal.
     */
    private static boolean isEqual = true;

    /**
     * Builds the model as tags open: each branch copies every attribute of the tag into a map and
     * attaches it to the url or template currently open, or to the common map.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        if ("urls".equals(qName)) {
            int length = attributes.getLength();

            for (int i = 0; i < length; ++i) {
                commonProperties.put(attributes.getQName(i), attributes.getValue(i));
            }
            isCommonProperty = true;

        } else if ("url".equals(qName)) {
            // Missing method and operation attributes become empty strings in the constructor, so
            // URL.equals can compare them without null checks.
            url = new URL(attributes.getValue("path"), attributes.getValue("roles"), attributes.getValue("method"), attributes.getValue("operation-type"), attributes.getValue("operation-param"), attributes.getValue("operation-value"));

            // All attributes are copied, including path and method, so they also take part in the
            // property diff; only roles is later dropped in getProperties.
            int length = attributes.getLength();
            for (int i = 0; i < length; ++i) {
                url.properties.put(attributes.getQName(i), attributes.getValue(i));
            }
            urls.add(url);
            isCommonProperty = false;
        } else if ("throttle".equals(qName)) {

            // A throttle inside a url writes into that url's properties and may override a url
            // attribute of the same name; before the first url it feeds the common map.
            if (isCommonProperty) {

                int length = attributes.getLength();
                for (int i = 0; i < length; ++i) {
                    commonProperties.put(attributes.getQName(i), attributes.getValue(i));
                }
            } else {
                int length = attributes.getLength();
                for (int i = 0; i < length; ++i) {
                    url.properties.put(attributes.getQName(i), attributes.getValue(i));
                }
            }

        } else if ("param".equals(qName) && url != null) {
            HashMap<String, String> paramProp = new HashMap<>();

            int length = attributes.getLength();
            for (int i = 0; i < length; ++i) {
                paramProp.put(attributes.getQName(i), attributes.getValue(i));
            }

            url.addParam(paramProp);
        } else if ("jsontemplate".equals(qName)) {
            HashMap<String, String> tempProp = new HashMap<>();

            int length = attributes.getLength();
            for (int i = 0; i < length; ++i) {
                tempProp.put(attributes.getQName(i), attributes.getValue(i));
            }

            // The template becomes current so that following key elements are added to it until
            // its end tag.
            template = new JSONTemplate(tempProp);
            jsonTemplates.put(template.name, template);
        } else if ("key".equals(qName) && template != null) {
            HashMap<String, String> keyProp = new HashMap<>();

            int length = attributes.getLength();
            for (int i = 0; i < length; ++i) {
                keyProp.put(attributes.getQName(i), attributes.getValue(i));
            }

            template.addKey(keyProp);
        } else if ("file".equals(qName) && url != null) {
            HashMap<String, String> fileProp = new HashMap<>();

            int length = attributes.getLength();
            for (int i = 0; i < length; ++i) {
                fileProp.put(attributes.getQName(i), attributes.getValue(i));
            }

            // Set after the attributes are copied, so it overrides any param_type attribute on the
            // tag.
            fileProp.put("param_type", "file");
            file = url.addParam(fileProp);
        } else if ("filename".equals(qName) && file != null) {
            HashMap<String, String> fileProp = new HashMap<>();

            int length = attributes.getLength();
            for (int i = 0; i < length; ++i) {
                fileProp.put(attributes.getQName(i), attributes.getValue(i));
            }

            // Derives the param name from the file param, e.g. a file named attachment gives
            // filename_attachment, so both entries can sit in the same param map.
            fileProp.put("name", "filename_" + file.name);
            fileProp.put("param_type", "filename");
            url.addParam(fileProp);
        }
    }

    /**
     * Seals each finished part with unmodifiable views and clears the current url, file or
     * template, so that stray child tags after an end tag fall through the null guards in
     * startElement.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        if ("url".equals(qName)) {
            url.properties = Collections.unmodifiableMap(url.properties);
            url.paramMap = Collections.unmodifiableMap(url.paramMap);
            url = null;
            file = null;
        } else if ("jsontemplate".equals(qName)) {
            template.keyMap = Collections.unmodifiableMap(template.keyMap);
            template = null;
        } else if ("security".equals(qName)) {

            // Runs at the security end tag, after which urls, common properties and templates can
            // no longer change.
            this.urls = Collections.unmodifiableList(urls);
            this.commonProperties = Collections.unmodifiableMap(commonProperties);
            this.jsonTemplates = Collections.unmodifiableMap(this.jsonTemplates);
        }
    }

    /**
     * Inner class, so getProperties reads the commonProperties of the SecurityXML that parsed it.
     */
    class URL {

        private String path = null;
        private String[] roles = null;
        private String method = null;
        private String operationType = null;
        private String operationParam = null;
        private String operationValue = null;
        private Map<String, String> properties = new HashMap<>();
        private Map<String, Param> paramMap = new HashMap<>();

        URL(String path, String roles, String method, String operationType, String operationParam, String operationValue) {
            this.path = path;
            // Splits on commas with no trimming, so admin, user yields a second role with a
            // leading space; a missing attribute gives zero roles.
            this.roles = roles == null ? new String[0] : roles.split(",");
            this.method = method == null ? "" : method;
            this.operationType = operationType == null ? "" : operationType;
            this.operationParam = operationParam == null ? "" : operationParam;
            this.operationValue = operationValue == null ? "" : operationValue;
        }

        /**
         * Serves as the matching rule for getMatchingURL rather than full equality: properties and
         * params are not compared here.
         */
        @Override
        public boolean equals(Object obj) {
            try {

                URL url = (URL) obj;
                // Roles match regardless of order; for example admin,user equals user,admin
                // because the lengths match and each role is found in the other array.
                if (roles.length != url.roles.length) {
                    return false;
                }

                for (String role : roles) {
                    if (!Arrays.asList(url.roles).contains(role)) {
                        return false;
                    }
                }

                return this.path.equals(url.path) && this.method.equals(url.method) && this.operationType.equals(url.operationType) && this.operationParam.equals(url.operationParam) && this.operationValue.equals(url.operationValue);

            } catch (Exception ex) {
                // A null or non-URL argument or a null path lands here and counts as no match.
                return false;
            }
        }

        /**
         * Stores the param under its name attribute in the url being parsed; a second param with
         * the same name replaces the first.
         */
        private Param addParam(HashMap<String, String> properties) {
            Param param = new Param(properties);
            url.paramMap.put(param.name, param);
            return param;
        }

        /**
         * Returns a fresh map in which url-level values win over common ones; for example a common
         * timeout of 30 is overridden by a url timeout of 10, and a url without one inherits 30.
         */
        private HashMap<String, String> getProperties() {

            HashMap<String, String> urlProperties = new HashMap<>(properties);
            Set<String> commonPropKeys = commonProperties.keySet();
            for (String prop : commonPropKeys) {
                if (!properties.containsKey(prop)) {
                    urlProperties.put(prop, commonProperties.get(prop));

                }
            }
            // Roles already decided the match in equals, and the split form would be compared as a
            // raw string again, so the attribute is removed from the diff.
            urlProperties.remove("roles");
            return urlProperties;
        }

        /**
         * Holds one param or file entry; its properties are the attributes of the tag plus any
         * param_type added while parsing.
         */
        class Param {

            private String name = null;
            private Map<String, String> properties = new HashMap<>();

            Param(Map<String, String> properties) {
                this.properties = Collections.unmodifiableMap(properties);
                this.name = properties.get("name");
            }

            /**
             * Compares the property maps and, on the first difference, writes one detail line,
             * logs it, clears isEqual and returns false; so equals must be called only during
             * comparison, or it adds report lines.
             */
            @Override
            public boolean equals(Object obj) {
                // The receiver belongs to the new build and the argument to the old one, so a
                // property only in the argument is reported as removed.
                Param param = (Param) obj;

                Set<String> propNames = param.properties.keySet();
                for (String prop : propNames) {
                    if (!properties.containsKey(prop)) {
                        writeInFile("removed", "<b>Property</b>:" + prop + " not present in <b>Param</b>:" + param.name);
                        LOGGER.log(Level.SEVERE, "Property:{0} not present in param:{1}", new Object[]{prop, param.name});
                        isEqual = false;
                        return false;
                    } else if (!properties.get(prop).equals(param.properties.get(prop))) {
                        writeInFile("modified", "<b>Property</b>:" + prop + " value mismatch in <b>Param</b>:" + param.name);
                        LOGGER.log(Level.SEVERE, "Property:{0} value mismatch present in param:{1}", new Object[]{prop, param.name});
                        isEqual = false;
                        return false;
                    }
                }

                // Second pass finds properties present only in the receiver, which the first loop
                // over the argument's keys cannot see.
                propNames = properties.keySet();
                for (String prop : propNames) {
                    if (!param.properties.containsKey(prop)) {
                        writeInFile("new", "<b>Property</b>:" + prop + " new in <b>Param</b>:" + param.name);
                        LOGGER.log(Level.SEVERE, "Property:{0} not present in param:{1}", new Object[]{prop, param.name});
                        isEqual = false;
                        return false;
                    }
                }

                // Reached only when both property maps hold the same keys and values; callers pass
                // params found under the same map key, so names match unless a name is missing.
                return this.name.equals(param.name);
            }

            /**
             * Hashes on name alone, in line with equals which also requires equal names.
             */
            @Override
            public int hashCode() {
                return this.name.hashCode();
            }
        }
    }

    /**
     * Holds one jsontemplate element: its attributes and its key entries, keyed by key name.
     */
    class JSONTemplate {

        private String name = null;
        private Map<String, String> properties = new HashMap<>();
        private Map<String, Key> keyMap = new HashMap<>();

        JSONTemplate(Map<String, String> properties) {
            this.name = properties.get("name");
            this.properties = Collections.unmodifiableMap(properties);
        }

        /**
         * Keys are stored by their name attribute, so a repeated key name keeps only the last one.
         */
        private void addKey(Map<String, String> properties) {
            Key key = new Key();
            key.name = properties.get("name");
            key.properties = Collections.unmodifiableMap(properties);

            keyMap.put(key.name, key);
        }

        /**
         * Key.equals follows the same rules and side effects as Param.equals: first difference
         * only, a report line, and isEqual cleared.
         */
        class Key {

            private String name = null;
            private Map<String, String> properties = new HashMap<>();

            @Override
            public boolean equals(Object obj) {
                Key key = (Key) obj;

                Set<String> propNames = key.properties.keySet();
                for (String prop : propNames) {
                    if (!properties.containsKey(prop)) {
                        writeInFile("removed", "<b>Property</b>:" + prop + " not present in <b>Key</b>:" + key.name);
                        LOGGER.log(Level.SEVERE, "Property:{0} not present in key:{1}", new Object[]{prop, key.name});
                        isEqual = false;
                        return false;
                    } else if (!properties.get(prop).equals(key.properties.get(prop))) {
                        writeInFile("modified", "<b>Property</b>:" + prop + " value mismatch in <b>Key</b>:" + key.name);
                        LOGGER.log(Level.SEVERE, "Property:{0} value mismatch present in key:{1}", new Object[]{prop, key.name});
                        isEqual = false;
                        return false;
                    }
                }

                propNames = properties.keySet();
                for (String prop : propNames) {
                    if (!key.properties.containsKey(prop)) {
                        writeInFile("new", "<b>Property</b>:" + prop + " new in <b>Key</b>:" + key.name);
                        LOGGER.log(Level.SEVERE, "Property:{0} not present in key:{1}", new Object[]{prop, key.name});
                        isEqual = false;
                        return false;
                    }
                }

                return this.name.equals(key.name);
            }

            @Override
            public int hashCode() {
                return this.name.hashCode();
            }
        }
    }

    /**
     * Linear scan that returns the first url satisfying URL.equals, so when two entries in one
     * file match each other only the earlier one is ever paired.
     */
    private URL getMatchingURL(URL urlToFind) {
        for (URL url : urls) {
            if (url.equals(urlToFind)) {
                return url;
            }
        }
        return null;
    }

    /**
     * The receiver is treated as the new build and xml as the old: items only in the receiver are
     * marked new, items only in xml are removed, and differing values are modified. Every finding
     * also logs and clears isEqual, and the method never stops early.
     */
    public void compare(SecurityXML xml) throws IOException {

        for (URL url : xml.urls) {
            URL matchingUrl = getMatchingURL(url);

            if (matchingUrl != null) {
                // Both sides are merged with their own file's common properties first, so moving a
                // setting between urls and url level is not reported as long as the effective
                // value stays the same.
                Map<String, String> properties1 = matchingUrl.getProperties();
                Map<String, String> properties2 = url.getProperties();

                Set<String> propertyNames = properties1.keySet();
                for (String property : propertyNames) {
                    if (properties2.containsKey(property)) {
                        // For example, a limit of 10 in the new build and 5 in the old one gives a
                        // modified line with both values.
                        if (!properties1.get(property).equals(properties2.get(property))) {
                            writeInFile("modified", "<b>Property</b>:" + property + " mismatch in url:" + url.path + " Value in new build '" + properties1.get(property) + "', Value in old build '" + properties2.get(property) + "'");
                            LOGGER.log(Level.SEVERE, "Property:{0} mismatch in url:{1}", new Object[]{property, url.path});
                            LOGGER.log(Level.SEVERE, "Value in file {0} : {1}", new Object[]{this.securityFile, properties1.get(property)});
                            LOGGER.log(Level.SEVERE, "Value in file {0} : {1}", new Object[]{xml.securityFile, properties2.get(property)});
                            isEqual = false;
                        }
                    } else {
                        writeInFile("new", "<b>Property</b>:" + property + " new in <b>URL</b>:" + url.path);
                        LOGGER.log(Level.SEVERE, "Property:{0} not found in url:{1} in file:{2}", new Object[]{property, url.path, xml.securityFile});
                        isEqual = false;
                    }
                }

                // Keys only in the old build's merged map are reported as removed.
                propertyNames = properties2.keySet();
                for (String property : propertyNames) {
                    if (!properties1.containsKey(property)) {
                        writeInFile("removed", "<b>Property</b>:" + property + " not found in <b>URL</b>:" + url.path);
                        LOGGER.log(Level.SEVERE, "Property:{0} not found in url:{1} in file:{2}", new Object[]{property, url.path, this.securityFile});
                        isEqual = false;
                    }
                }

                Map<String, URL.Param> paramMap1 = matchingUrl.paramMap;
                Map<String, URL.Param> paramMap2 = url.paramMap;

                Set<String> paramNames = paramMap1.keySet();
                for (String paramName : paramNames) {
                    if (!paramMap2.containsKey(paramName)) {
                        writeInFile("new", "<b>Param</b>: " + paramName + " new in <b>URL</b>: " + url.path);
                        LOGGER.log(Level.SEVERE, "Param:{0} not found in url:{1} in file:{2}", new Object[]{paramName, url.path, xml.securityFile});
                        isEqual = false;
                    } else {
                        // Param.equals may already have written a specific detail line; this adds
                        // a second, general modified line for the same param.
                        if (!paramMap1.get(paramName).equals(paramMap2.get(paramName))) {
                            writeInFile("modified", "<b>Param</b>:" + paramName + " value mismatch in <b>URL</b>: " + url.path);
                            LOGGER.log(Level.SEVERE, "Param Mismatch:{0} in url:{1} in file:{2}", new Object[]{paramName, url.path, xml.securityFile});
                            isEqual = false;
                        }
                    }
                }

                paramNames = paramMap2.keySet();
                for (String paramName : paramNames) {
                    if (!paramMap1.containsKey(paramName)) {
                        writeInFile("removed", "<b>Param</b>:" + paramName + " not found in <b>URL</b>:" + url.path);
                        LOGGER.log(Level.SEVERE, "Param:{0} not found in url:{1} in file:{2}", new Object[]{paramName, url.path, this.securityFile});
                        isEqual = false;
                    }
                }

            } else {
                // No url in the new build matches this old url, so a url whose roles or method
                // changed shows up as removed here and as new in the loop below.
                writeInFile("removed", "<b>URL</b>:" + url.path + " not found");
                LOGGER.log(Level.SEVERE, "URL:{0} not found in file:{1}", new Object[]{url.path, this.securityFile});
                isEqual = false;
            }
        }

        // Reverse pass: new-build urls with no old match are reported as new.
        for (URL url : urls) {
            URL matchingUrl = xml.getMatchingURL(url);

            if (matchingUrl == null) {
                writeInFile("new", "<b>URL</b>:" + url.path + " new URL found");
                LOGGER.log(Level.SEVERE, "URL:{0} not found in file:{1}", new Object[]{url.path, xml.securityFile});
                isEqual = false;
            }
        }

        // Templates are paired by name; their attributes are diffed like url properties, without
        // any merging of common values, and their keys like params.
        Set<String> templates = jsonTemplates.keySet();
        for (String template : templates) {
            if (xml.jsonTemplates.containsKey(template)) {
                JSONTemplate template1 = jsonTemplates.get(template);
                JSONTemplate template2 = xml.jsonTemplates.get(template);
                Set<String> props = template1.properties.keySet();

                for (String prop : props) {
                    if (template2.properties.containsKey(prop) == false) {
                        writeInFile("new", "<b>Property</b>:" + prop + " found in template:" + template1.name);
                        LOGGER.log(Level.SEVERE, "Property:{0} not found in template:{1} in file:{2}", new Object[]{prop, template1.name, xml.securityFile});
                        isEqual = false;
                    } else if (template2.properties.get(prop).equals(template1.properties.get(prop)) == false) {
                        writeInFile("modified", "<b>Property</b> mismatch:" + prop + " in template:" + template1.name + " Value in new build " + template1.properties.get(prop) + " Value in old build " + template2.properties.get(prop));
                        LOGGER.log(Level.SEVERE, "Property mismatch:{0} in template:{1}", new Object[]{prop, template1.name, xml.securityFile});
                        LOGGER.log(Level.SEVERE, "Value in file {0} : {1}", new Object[]{this.securityFile, template1.properties.get(prop)});
                        LOGGER.log(Level.SEVERE, "Value in file {0} : {1}", new Object[]{xml.securityFile, template2.properties.get(prop)});
                        isEqual = false;
                    }
                }

                // Attributes present only in the old build's template are reported as removed.
                props = template2.properties.keySet();
                for (String prop : props) {
                    if (template1.properties.containsKey(prop) == false) {
                        writeInFile("removed", "<b>Property</b>:" + prop + " not found in template:" + template1.name);
                        LOGGER.log(Level.SEVERE, "Property:{0} not found in template:{1} in file:{2}", new Object[]{prop, template1.name, this.securityFile});
                        isEqual = false;
                    }
                }

                Map<String, JSONTemplate.Key> keyMap1 = template1.keyMap;
                Map<String, JSONTemplate.Key> keyMap2 = template2.keyMap;

                Set<String> keyNames = keyMap1.keySet();
                for (String keyName : keyNames) {
                    if (!keyMap2.containsKey(keyName)) {
                        writeInFile("new", "<b>Key</b>:" + keyName + " found in <b>Template</b>:" + template);
                        LOGGER.log(Level.SEVERE, "Key:{0} not found in template:{1} in file:{2}", new Object[]{keyName, template, xml.securityFile});
                        isEqual = false;
                    } else {
                        // Key.equals writes its own detail line first, so a changed key yields two
                        // report lines.
                        if (!keyMap1.get(keyName).equals(keyMap2.get(keyName))) {
                            writeInFile("modified", "<b>Key</b>:" + keyName + " modified in <b>Template</b>:" + template);
                            LOGGER.log(Level.SEVERE, "Key Mismatch:{0} in template:{1} in file:{2}", new Object[]{keyName, template, xml.securityFile});
                            isEqual = false;
                        }
                    }
                }

                keyNames = keyMap2.keySet();
                for (String keyName : keyNames) {
                    if (!keyMap1.containsKey(keyName)) {
                        writeInFile("removed", "<b>Key</b>:" + keyName + " not found in <b>Template</b>:" + template);
                        LOGGER.log(Level.SEVERE, "Key:{0} not found in template:{1} in file:{2}", new Object[]{keyName, template, this.securityFile});
                        isEqual = false;
                    }
                }
            } else {
                writeInFile("new", "<b>Template</b>:" + template + " found");
                LOGGER.log(Level.SEVERE, "Template:{0} not found in file:{1}", new Object[]{template, xml.securityFile});
                isEqual = false;
            }
        }

        // Templates found only in the old build are reported as removed.
        templates = xml.jsonTemplates.keySet();
        for (String template : templates) {
            if (!this.jsonTemplates.containsKey(template)) {
                writeInFile("removed", "<b>Template</b>:" + template + " not found");
                LOGGER.log(Level.SEVERE, "Template:{0} not found in file:{1}", new Object[]{template, this.securityFile});
                isEqual = false;
            }
        }
    }

    /**
     * file1 is the new build and file2 the old, matching the direction in compare.
     */
    public static void compareXML(File file1, File file2) throws Exception {
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        // Do not resolve external entities from the parsed files
        saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The same parser is reused for both files, since each parse completes before the next
        // starts.
        SAXParser parser = saxFactory.newSAXParser();

        // A fresh handler per file keeps each file's maps and parsing state separate.
        SecurityXML xml1 = new SecurityXML();
        parser.parse(file1, xml1);
        xml1.securityFile = file1.getAbsolutePath();

        SecurityXML xml2 = new SecurityXML();
        parser.parse(file2, xml2);
        xml2.securityFile = file2.getAbsolutePath();

        xml1.compare(xml2);
    }

    /**
     * The type is also the CSS class, so new, removed and modified lines get the colors defined in
     * writeHTMLLayout; data goes in unescaped, which lets the bold tags in messages render.
     */
    static void writeInFile(String type, String data) {
        writer.println("<li class=\"" + type + "\">" + data + "</li>");
    }

    /**
     * The h3, body and html elements are left open, so every later line printed to the report
     * follows inside them.
     */
    public static void writeHTMLLayout(String build1, String build2) {
        writer.print("<!DOCTYPE html>"
                + "<html lang=\"en\">"
                + "<head>"
                + "<meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
                + "<title>XML Diff</title>"
                + "<style>"
                + "body{padding:10px}"
                + "h5{font-size:20px}"
                + ".new{background-color:#afa}"
                + ".removed{background-color:#faa}"
                + ".modified{background-color:#ff7}"
                + "li{margin:5px 0px;padding:2px}"
                + "</style>"
                + "</head>"
                + "<body>"
                + "<h3 style=\"text-align: center;color: #777;\">Showing diff between : <br> " + build1 + " <br> and <br>" + build2);
    }

    /**
     * added lists files found only in the new build and removed those found only in the old, as
     * computed in main.
     */
    public static void writeFileAdded(List<String> added, List<String> removed) {
        writer.print("<h5>Files Added</h5>");
        for (String fileName : added) {
            writer.print("<li>" + fileName + "</li>");
        }

        writer.print("<h5>Files Removed</h5>");
        for (String fileName : removed) {
            writer.print("<li>" + fileName + "</li>");
        }
    }

    public static void main(String[] args) throws Exception {

        // Accepts names such as security-admin.xml but not admin-security.xml.
        FilenameFilter xmlFileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.startsWith("security") && name.endsWith(".xml")) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        // args[0] is the new build and args[1] the old; an optional third argument of true makes
        // any difference fail the run.
        if (args.length < 2) {
            throw new Exception("Insufficient arguments provided. Provide file names to compare");
        }

        File file1 = new File(args[0]);
        File file2 = new File(args[1]);

        // The report is written inside args[0], the new build, when it is a directory, and beside
        // it, in the directory that holds it, when it is a single file.
        writer = new PrintWriter(new File(file1.isFile() ? file1.getAbsoluteFile().getParentFile() : file1, "SecurityXMLDiff.html"), "UTF-8");

        try {
            // The heading shows args[1] first, the old build, then args[0], the new build.
            writeHTMLLayout(args[1], args[0]);

            // Mixed input, one directory and one file, matches neither branch and produces a
            // report with only the heading.
            if (file1.isDirectory() && file2.isDirectory()) {
                File[] files = file1.listFiles(xmlFileFilter);

                ArrayList<String> added = new ArrayList<>();
                ArrayList<String> removed = new ArrayList<>();

                for (File file : files) {
                    // Every new-build file starts in added; the loop over old-build files below
                    // removes those that exist on both sides.
                    added.add(file.getName());

                    final String fileName = file.getName();
                    // Looks for a file with exactly the same name in the old directory; only a
                    // single match leads to a comparison.
                    File[] files2 = file2.listFiles(new FilenameFilter() {

                        @Override
                        public boolean accept(File dir, String name) {
                            if (name.equals(fileName)) {
                                return true;
                            }
                            return false;
                        }
                    });

                    if (files2.length == 1) {
                        LOGGER.log(Level.INFO, "Comparing file:{0}", fileName);
                        writer.println("<h5>Comparing file:" + fileName + "</h5>");
                        LOGGER.log(Level.INFO, "Comparing file:{0}", fileName);
                        compareXML(file, files2[0]);
                    }
                }

                files = file2.listFiles(xmlFileFilter);
                for (File file : files) {
                    // Removes by name; a name not in added exists only in the old build and goes
                    // to removed.
                    if (added.contains(file.getName())) {
                        added.remove(file.getName());
                    } else {
                        removed.add(file.getName());
                    }
                }

                writeFileAdded(added, removed);
            }

            if (file1.isFile() && file2.isFile()) {
                compareXML(file1, file2);
            }
        } finally {
            // Closing in finally flushes the report even when a parse or comparison throws.
            writer.close();
        }

        if (!isEqual) {
            LOGGER.log(Level.SEVERE, "Security XML is possibly overwritten. Use the latest APITools.jar in your deployment lib folder to regenerate xmls");
            // Boolean.valueOf is true only for the text true in any letter case; the exception
            // then ends main with an error after the report is written.
            if (args.length == 3 && Boolean.valueOf(args[2])) {
                throw new Exception("Security XML is possibly overwritten. Use the latest APITools.jar in your deployment lib folder to regenerate xmls");
            }
        }
    }
}
