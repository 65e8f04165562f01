/*
 * Tests the SecurityXML comparator end to end. Each test writes small security XML files into
 * temporary folders and launches its main in a separate JVM. It then checks the exit status, the
 * captured console output and the HTML report written beside the new build. build writes the
 * files, run launches the child process and records its result, and compareFiles combines both for
 * a single pair of files. Read exit and log only after run, since they hold the latest launch
 * alone.
 */
package com.calvodex.sdpod.apitools.securitygeneration.comparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test runs main in a child JVM, as users run it, because the isEqual flag is static and
 * stays false for the rest of a JVM once set.
 */
public class SecurityXMLTest {

    /**
     * NEW_A and OLD_A differ once in each kind the report names: timeout 5 versus 6, the regex of
     * param id, url /n only in new, url /r only in old, and key k2 only in old template t.
     */
    private static final String NEW_A = "<security><urls timeout=\"5\">"
            + "<url path=\"/a\" method=\"GET\"><param name=\"id\" regex=\"[0-9]+\"/></url>"
            + "<url path=\"/n\"/>"
            + "<jsontemplate name=\"t\"><key name=\"k1\"/></jsontemplate>"
            + "</urls></security>";

    private static final String OLD_A = "<security><urls timeout=\"6\">"
            + "<url path=\"/a\" method=\"GET\"><param name=\"id\" regex=\"[0-9]*\"/></url>"
            + "<url path=\"/r\"/>"
            + "<jsontemplate name=\"t\"><key name=\"k1\"/><key name=\"k2\"/></jsontemplate>"
            + "</urls></security>";

    /**
     * TemporaryFolder gives each test fresh folders, and newFolder fails on a name already used,
     * so a test must pass distinct names to build and may call compareFiles only once.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each run call overwrites exit and log.
     */
    private int exit;
    private String log;

    private void run(String... args) throws Exception {
        // The child uses the launcher under the test JVM's java.home and the same class path, so
        // it can load SecurityXML and whatever it needs.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), SecurityXML.class.getName()));
        command.addAll(Arrays.asList(args));
        File output = tmp.newFile();
        // Merging stderr into the file puts log records and stack traces in log. Writing to a file
        // also means the child never waits on an unread pipe. waitFor blocks until the child ends
        // and returns its status.
        exit = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start().waitFor();
        log = read(output);
    }

    /**
     * namesAndContents alternates file name and content, so ("a.xml", X, "b.xml", Y) writes two
     * files; an odd count throws at i + 1.
     */
    private File build(String name, String... namesAndContents) throws IOException {
        File dir = tmp.newFolder(name);
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Files.write(new File(dir, namesAndContents[i]).toPath(), namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Compares two single files and returns the report written beside the new one.
     */
    private String compareFiles(String newXml, String oldXml) throws Exception {
        File newBuild = build("new", "security-a.xml", newXml);
        File oldBuild = build("old", "security-a.xml", oldXml);
        run(new File(newBuild, "security-a.xml").getPath(), new File(oldBuild, "security-a.xml").getPath());
        // Passing log as the message shows the child's output when the exit status is wrong.
        assertEquals(log, 0, exit);
        return read(new File(newBuild, "SecurityXMLDiff.html"));
    }

    /**
     * Each expected line matches one fixture difference: /n new, /r removed, timeout 5 versus 6,
     * the id regex, and k2 removed.
     */
    private static void assertNamesEveryKindOfDifference(String report) {
        assertTrue(report, report.contains("<li class=\"new\"><b>URL</b>:/n new URL found</li>"));
        assertTrue(report, report.contains("<li class=\"removed\"><b>URL</b>:/r not found</li>"));
        assertTrue(report, report.contains("<li class=\"modified\"><b>Property</b>:timeout mismatch in url:/a Value in new build '5', Value in old build '6'</li>"));
        assertTrue(report, report.contains("<li class=\"modified\"><b>Param</b>:id value mismatch in <b>URL</b>: /a</li>"));
        assertTrue(report, report.contains("<li class=\"removed\"><b>Key</b>:k2 not found in <b>Template</b>:t</li>"));
    }

    @Test
    public void comparesTwoBuildFolders() throws Exception {
        // Only security-a.xml is in both folders. security-b.xml and security-c.xml exist on one
        // side each, and the report's ending shows other.xml and notes.xml are not listed.
        File newBuild = build("new", "security-a.xml", NEW_A, "security-b.xml", NEW_A, "other.xml", NEW_A);
        File oldBuild = build("old", "security-a.xml", OLD_A, "security-c.xml", OLD_A, "notes.xml", OLD_A);

        run(newBuild.getPath(), oldBuild.getPath());

        assertEquals(log, 0, exit);
        // Without the strict flag, differences are logged at SEVERE but the exit status stays 0.
        assertTrue(log, log.contains("SEVERE: URL:/r not found in file:"));
        String report = read(new File(newBuild, "SecurityXMLDiff.html"));
        assertTrue(report, report.contains("<h5>Comparing file:security-a.xml</h5>"));
        assertNamesEveryKindOfDifference(report);
        assertTrue(report, report.endsWith("<h5>Files Added</h5><li>security-b.xml</li><h5>Files Removed</h5><li>security-c.xml</li>"));
    }

    @Test
    public void failsWithFewerThanTwoArguments() throws Exception {
        // One argument only, so main must exit with a nonzero status.
        run(tmp.getRoot().getPath());

        assertNotEquals(0, exit);
        assertTrue(log, log.contains("Insufficient arguments provided"));
    }

    @Test
    public void comparesTwoSingleFilesAndWritesTheReportBesideTheNewOneEvenWhenOneCannotBeParsed() throws Exception {
        assertNamesEveryKindOfDifference(compareFiles(NEW_A, OLD_A));
        // A non-strict single-file run still logs the overwritten warning, while compareFiles has
        // already checked for exit 0.
        assertTrue(log, log.contains("SEVERE: Security XML is possibly overwritten"));

        // The old file is unclosed XML, so parsing fails with a nonzero exit, yet the report has
        // already been started with its doctype.
        File broken = build("broken", "security-a.xml", NEW_A, "security-old.xml", "<security><url path=\"/a\">");
        run(new File(broken, "security-a.xml").getPath(), new File(broken, "security-old.xml").getPath());

        assertNotEquals(0, exit);
        assertTrue(log, log.contains("SAXParseException"));
        assertTrue(read(new File(broken, "SecurityXMLDiff.html")).startsWith("<!DOCTYPE html>"));
    }

    @Test
    public void strictModeFailsOnDifferencesWithACompleteReportAndPassesIdenticalBuilds() throws Exception {
        File newBuild = build("new", "security-a.xml", NEW_A);
        // A third argument "true" turns on strict mode. The later "TRUE" shows it is read without
        // regard to case.
        run(newBuild.getPath(), build("old", "security-a.xml", OLD_A).getPath(), "true");

        assertNotEquals(0, exit);
        assertTrue(log, log.contains("Exception in thread \"main\" java.lang.Exception: Security XML is possibly overwritten"));
        String report = read(new File(newBuild, "SecurityXMLDiff.html"));
        assertNamesEveryKindOfDifference(report);
        // Both builds hold the same single file, so the Files Removed section ends the report
        // empty.
        assertTrue(report, report.endsWith("<h5>Files Removed</h5>"));

        File same = build("same", "security-a.xml", NEW_A);
        run(same.getPath(), build("sameOld", "security-a.xml", NEW_A).getPath(), "TRUE");

        assertEquals(log, 0, exit);
        // Identical builds give a report with no difference entries at all.
        assertFalse(read(new File(same, "SecurityXMLDiff.html")).contains("<li class="));
    }

    @Test
    public void pairsUrlsByPathMethodAndOperationWhateverTheOrderOfRoles() throws Exception {
        // /p differs only in the order of roles, so it pairs and is never mentioned. /q differs in
        // method, so it stays unpaired on both sides.
        String report = compareFiles(
                "<security><url path=\"/p\" roles=\"a,b\" method=\"GET\" operation-type=\"op\"/><url path=\"/q\" method=\"GET\"/></security>",
                "<security><url path=\"/p\" roles=\"b,a\" method=\"GET\" operation-type=\"op\"/><url path=\"/q\" method=\"POST\"/></security>");

        assertFalse(report, report.contains("/p"));
        assertTrue(report, report.contains("<b>URL</b>:/q new URL found"));
        assertTrue(report, report.contains("<b>URL</b>:/q not found"));
    }

    @Test
    public void commonPropertiesApplyToEveryUrlAndAThrottleInsideAUrlOverridesThem() throws Exception {
        // The urls-level timeout and throttle apply to each url. /b's own limit 20 overrides the
        // common 10, while /a inherits 10 in both builds, so only /b gets a limit mismatch.
        String report = compareFiles(
                "<security><urls timeout=\"5\"><throttle limit=\"10\"/><url path=\"/a\"/><url path=\"/b\"><throttle limit=\"20\"/></url></urls></security>",
                "<security><urls timeout=\"6\"><throttle limit=\"10\"/><url path=\"/a\"/><url path=\"/b\"/></urls></security>");

        assertTrue(report, report.contains("<b>Property</b>:timeout mismatch in url:/a"));
        assertTrue(report, report.contains("<b>Property</b>:timeout mismatch in url:/b"));
        assertTrue(report, report.contains("<b>Property</b>:limit mismatch in url:/b Value in new build '20', Value in old build '10'"));
        assertFalse(report, report.contains("limit mismatch in url:/a"));
    }

    @Test
    public void aFileParamGivesAFilenameParamForItsFilenameChild() throws Exception {
        // A file param att with a filename child yields a param named filename_att, whose max-len
        // 10 versus 20 is reported. No param named att itself appears.
        String report = compareFiles(
                "<security><url path=\"/u\"><file name=\"att\"><filename max-len=\"10\"/></file></url></security>",
                "<security><url path=\"/u\"><file name=\"att\"><filename max-len=\"20\"/></file></url></security>");

        assertTrue(report, report.contains("<b>Property</b>:max-len value mismatch in <b>Param</b>:filename_att"));
        assertTrue(report, report.contains("<b>Param</b>:filename_att value mismatch in <b>URL</b>: /u"));
        assertFalse(report, report.contains("<b>Param</b>:att "));
    }
}
