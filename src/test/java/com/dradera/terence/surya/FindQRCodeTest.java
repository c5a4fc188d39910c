/*
 * Tests run FindQRCode as a child process and check its exit code, stdout and stderr. Each test
 * draws generated QR codes onto a white PNG in the temporary folder and passes that file to the
 * program as an argument or as stdin. run launches the program and collects its output, png builds
 * the input images, and assertFound and assertDebugImage check successful runs.
 */
package com.dradera.terence.surya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs FindQRCode in a child JVM, because main ends in System.exit.
 */
public class FindQRCodeTest {
    /**
     * Matches one "x,y" pair whose decimals use a dot or a comma, so both "12.5,40.0" and
     * "12,5,40,0" match.
     */
    private static final String Point = "-?\\d+[.,]\\d+,-?\\d+[.,]\\d+";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What a run of the program gave. */
    private static final class Run {
        int code;
        String out;
        String err;
    }

    /**
     * Uses the current JVM's java binary and class path so the child loads the same classes.
     * Output goes to files rather than pipes so the child cannot stall on a full pipe buffer while
     * waitFor waits. Each call overwrites stdout.txt and stderr.txt.
     */
    private Run run(File stdin, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), FindQRCode.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // The child runs in the temp root, which is why assertDebugImage resolves relative debug
        // paths against it.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(tmp.getRoot());
        File out = new File(tmp.getRoot(), "stdout.txt");
        File err = new File(tmp.getRoot(), "stderr.txt");
        pb.redirectOutput(out).redirectError(err);
        // Given a file, the child reads the image bytes from stdin as if they were piped.
        if (stdin != null) pb.redirectInput(stdin);
        Run r = new Run();
        r.code = pb.start().waitFor();
        r.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        r.err = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        return r;
    }

    /**
     * Encodes the text as a 200x200 black-and-white QR image.
     */
    private static BufferedImage qr(String text) throws Exception {
        return MatrixToImageWriter.toBufferedImage(
                new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200));
    }

    /** Writes the images side by side on white into one PNG. */
    private File png(String name, BufferedImage... parts) throws Exception {
        // Each part gets a 220-pixel slot behind a 20-pixel margin. Two parts give a width of 460
        // with images at x=20 and x=240. With no parts the result is a plain 20x240 white image.
        BufferedImage img = new BufferedImage(220 * parts.length + 20, 240,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < parts.length; i++) g.drawImage(parts[i], 20 + 220 * i, 20, null);
        g.dispose();
        // TemporaryFolder.newFile throws if the name already exists, so each test uses distinct
        // names.
        File f = tmp.newFile(name);
        ImageIO.write(img, "png", f);
        return f;
    }

    private static void assertFound(Run r, String text) {
        assertEquals(r.err, FindQRCode.ExitCode.Success, r.code);
        // \R splits on any line break style, and split drops trailing empty strings, so a final
        // newline adds no line.
        String[] lines = r.out.split("\\R");
        assertEquals(text, lines[0]);
        // The decoded text must be followed by at least three lines, each holding one point.
        assertTrue(r.out, lines.length >= 4);
        for (int i = 1; i < lines.length; i++) assertTrue(lines[i], lines[i].matches(Point));
    }

    @Test
    public void findsByPrefixInOtherCaseInFile() throws Exception {
        File f = png("one.png", qr("Hello QR World"));
        // The pattern differs in case from the code text and covers only its start.
        assertFound(run(null, "hELLO qr", f.getPath()), "Hello QR World");
    }

    @Test
    public void findsThroughPipe() throws Exception {
        File f = png("one.png", qr("Hello QR World"));
        // The image arrives on stdin and only the pattern is given as an argument.
        assertFound(run(f, "hello"), "Hello QR World");
    }

    @Test
    public void findsTheMatchingOneOfTwoCodes() throws Exception {
        File f = png("two.png", qr("other text"), qr("wanted text"));
        assertFound(run(null, "wanted", f.getPath()), "wanted text");
    }

    private void assertDebugImage(Run r, File input) throws Exception {
        assertEquals(r.err, FindQRCode.ExitCode.Success, r.code);
        // Captures the quoted debug path. The debug image must have the input's exact width and
        // height.
        Matcher m = Pattern.compile("Created debug image: \"(.*)\"").matcher(r.err);
        assertTrue(r.err, m.find());
        File debug = new File(m.group(1));
        if (!debug.isAbsolute()) debug = new File(tmp.getRoot(), m.group(1));
        BufferedImage in = ImageIO.read(input);
        BufferedImage out = ImageIO.read(debug);
        assertEquals(in.getWidth(), out.getWidth());
        assertEquals(in.getHeight(), out.getHeight());
    }

    @Test
    public void writesDebugImageForFileAndPipe() throws Exception {
        File f = png("one.png", qr("Hello QR World"));
        Run fromFile = run(null, "-D", "hello", f.getPath());
        // A debug image for a file is named after the input path plus "-debug-". Piped input gives
        // a name starting "piped-". The flag is accepted both before and after the pattern.
        assertTrue(fromFile.err, fromFile.err.contains("\"" + f.getPath() + "-debug-"));
        assertDebugImage(fromFile, f);
        Run fromPipe = run(f, "hello", "--debug");
        assertTrue(fromPipe.err, fromPipe.err.contains("\"piped-"));
        assertDebugImage(fromPipe, f);
    }

    @Test
    public void printsHelp() throws Exception {
        for (String opt : new String[] { "-h", "--help" }) {
            Run r = run(null, opt);
            assertEquals(FindQRCode.ExitCode.Success, r.code);
            // Help exits with Success and prints usage on stderr, not stdout.
            assertTrue(r.err, r.err.startsWith("Usage: java -jar FindQRCode.jar"));
        }
    }

    @Test
    public void reportsEachFailureByItsExitCode() throws Exception {
        // Each case maps to one exit code. No arguments, three arguments and a missing file are
        // usage errors. A non-image file gives BadFile from either a path or a pipe. A blank image
        // gives NoQRFound. A code whose text does not match the pattern gives WrongQR.
        final int usage = FindQRCode.ExitCode.IncorrectUsage;
        assertEquals(usage, run(null).code);
        assertEquals(usage, run(null, "a", "b", "c").code);
        Run missing = run(null, "a", new File(tmp.getRoot(), "missing.png").getPath());
        assertEquals(usage, missing.code);
        assertTrue(missing.err, missing.err.startsWith("Usage:"));

        File text = tmp.newFile("text.png");
        Files.write(text.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        Run bad = run(null, "a", text.getPath());
        assertEquals(FindQRCode.ExitCode.BadFile, bad.code);
        assertTrue(bad.err, bad.err.contains("Could not read image from file " + text.getPath()));
        Run badPipe = run(text, "a");
        assertEquals(FindQRCode.ExitCode.BadFile, badPipe.code);
        assertTrue(badPipe.err, badPipe.err.contains("Could not read image from pipe"));

        File blank = png("blank.png");
        Run none = run(null, "a", blank.getPath());
        assertEquals(FindQRCode.ExitCode.NoQRFound, none.code);
        assertTrue(none.err, none.err.contains("No QR was found in image " + blank.getPath()));

        Run wrong = run(null, "nope", png("one.png", qr("Hello QR World")).getPath());
        assertEquals(FindQRCode.ExitCode.WrongQR, wrong.code);
        assertTrue(wrong.err, wrong.err.contains("Incorrect QR(s) were found"));
    }
}
