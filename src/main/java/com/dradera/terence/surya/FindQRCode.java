package com.dradera.terence.surya;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * Locate and report the position of a given QR code in a provided image.
 */
public final class FindQRCode {
    /**
     * The name of this program.
     */
    public static final String ProgramName = "FindQRCode.jar";

    /**
     * The pixel scale of a debugging bitmap image.
     */
    public static final int DebugScale = 1;

    /**
     * The format of the debugging timestamp component needed to avoid filename clashes.
     *
     * @see debugFilename
     */
    public static final SimpleDateFormat DebugTimestampFormat =
            new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * All possible program exit codes.
     *
     * @see main
     */
    public static final class ExitCode {
        /**
         * These values are the program's exit status contract with whatever runs it.
         */
        public static final int Success = 0;
        public static final int IncorrectUsage = 1;
        public static final int BadFile = 2;
        public static final int NoQRFound = 3;
        public static final int WrongQR = 4;
    }

    private static boolean Debug = false;

    /**
     * Main logic.
     *
     * @param args  program arguments; at least the message must be present, and optionally the name
     *              of the input filename
     * @see FindQRCode
     */
    public static void main(String args[]) {
        InputStream istream = null;
        String filename = null;

        /*
         * Process command line arguments into options and parameters.
         */

        final int argc = args.length;
        ArrayList<String> params = new ArrayList<String>(argc);

        for (int argi = 0; argi < argc; argi++) {
            String arg = args[argi];

            if (arg.equals("--debug") || arg.equals("-D")) {
                Debug = true;

            } else if (arg.equals("--help") || arg.equals("-h")) {
                // Help exits at once, so any arguments after it are never examined.
                usage(true);

            } else {
                params.add(arg);

            } /* if */
        } /* for */

        /*
         * Validate the parameter count and open the input.
         */

        final int psize = params.size();

        // Only one or two parameters are accepted: the message first and an optional filename
        // second.
        if ((psize > 2) || (psize == 0)) usage(false);

        if (psize == 2) {
            try {
                filename = params.get(1);
                istream = new FileInputStream(new File(filename));
            } catch (FileNotFoundException e) {
                // usage exits the program, so this return is never reached. It only marks the end
                // of this path.
                usage(false);
                return;
            }
        } else {
            // Without a filename the image comes from standard input. filename stays null, which
            // selects the "pipe" messages and the "piped" debug name.
            istream = System.in;
        }

        String qrtest = params.get(0);

        BufferedImage bufi = null;
        LuminanceSource lumis = null;

        try {
            bufi = ImageIO.read(istream);
            lumis = new BufferedImageLuminanceSource(bufi);
        } catch (IOException e) {
            badImage(filename);
        } catch (NullPointerException e) {
            /*
             * We'll get a null image coming back even if there was
             * no exception - javadoc is not clear.
             */
            badImage(filename);
        }

        // lumis is non-null here, because badImage exits on every read failure.
        BinaryBitmap binbmp = new BinaryBitmap(new HybridBinarizer(lumis));

        /* Optional debugging bitmap output. */

        if (Debug) {
            try {
                BitMatrix bitmat = binbmp.getBlackMatrix();

                // The debug image is the matrix size times DebugScale. A 640x480 matrix at scale 2
                // gives 1280x960.
                final int rasterWidth = bitmat.width * DebugScale;
                final int rasterHeight = bitmat.height * DebugScale;

                /*
                 * See:
                 * http://docs.oracle.com/javase/6/docs/api/java/awt/image/BufferedImage
                 * .html#BufferedImage(int, int, int)
                 */
                BufferedImage rasti = new BufferedImage(rasterWidth, rasterHeight,
                        BufferedImage.TYPE_BYTE_GRAY);
                WritableRaster raster = rasti.getRaster();

                /*
                 * For each bit of the "black matrix" we are going to write a DebugScale x
                 * DebugScale sized square onto the raster.
                 */
                for (int row = 0; row < bitmat.height; row++) {
                    for (int col = 0; col < bitmat.width; col++) {
                        boolean dot = bitmat.get(col, row);
                        // A set (black) bit becomes gray value 0 and a clear bit becomes 255,
                        // matching the one-band gray raster.
                        int color = dot ? 0x00 : 0xFF;
                        int xs = col * DebugScale;
                        int ys = row * DebugScale;

                        for (int y = 0; y < DebugScale; y++) {
                            for (int x = 0; x < DebugScale; x++) {
                                // Every pixel of the DebugScale x DebugScale block gets the same
                                // value.
                                raster.setPixel(xs + x, ys + y, new int[] { color });
                            } /* for */
                        } /* for */
                    } /* for */
                } /* for */

                String debugFilename = debugFilename(filename, "png");
                File outfile = new File(debugFilename);

                try {
                    ImageIO.write(rasti, "png", outfile);
                    System.err.println(String.format("Created debug image: \"%s\"", debugFilename));
                } catch (IOException e) {
                    System.err.println("Problem writing image!");
                }
            } catch (NotFoundException e) {
                // Debug output failures are only reported. Decoding still goes ahead.
                System.err.println("Problem generating black matrix");
            } /* try */
        } /* if */

        QRCodeMultiReader qrmr = new QRCodeMultiReader();
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        // TRY_HARDER makes the decoder search more thoroughly at the cost of speed.
        hints.put(DecodeHintType.TRY_HARDER, new Object());

        Result results[] = null;
        try {
            results = qrmr.decodeMultiple(binbmp, hints);
        } catch (ReaderException e) {
            noQRCodeFound(filename);
        }

        // Neither failure path returns, because noQRCodeFound exits, so results is never null
        // here. An empty array still counts as no QR found.
        if (results.length == 0) {
            noQRCodeFound(filename);
        }

        for (Result qr : results) {
            // The match is a case-insensitive prefix test, so "abc" accepts "ABCdef". Only the
            // first matching code is printed, then the program exits.
            if (qr.getText().toLowerCase().startsWith(qrtest.toLowerCase())) {
            
                System.out.println(qr.getText());

                for (ResultPoint point : qr.getResultPoints()) {
                    // Each result point is printed as "x,y" on its own line after the text.
                    System.out.println(String.format("%f,%f", point.getX(), point.getY()));
                }

                System.exit(ExitCode.Success);
            } /* if */
        } /* for */

        // This is reached only when at least one code was decoded and none of them starts with the
        // message.
        System.err.println("Incorrect QR(s) were found");
        System.exit(ExitCode.WrongQR);
    }

    /**
     * Report a broken image from a file or pipe.
     *
     * @param filename  the filename (if any) to report in the message
     */
    public static void badImage(String filename) {
        if (filename != null) {
            System.err.println(String.format("Could not read image from file %s", filename));
        } else {
            System.err.println("Could not read image from pipe");
        } /* if */
        // This never returns; callers rely on that to skip null checks.
        System.exit(ExitCode.BadFile);
    }

    /**
     * Return the name of a debug image file given an optional original filename and the extension
     * name of the particular image format type.
     *
     * @param original   the original filename; may be null in which case piping is assumed as the
     *                   source
     * @param extension  the extension name of the image format
     * @return           the specific filename for the debug image at hand
     * @see DebugTimestampFormat
     */
    public static String debugFilename(String original, String extension) {
        // For "scan.png" this gives "scan.png-debug-<timestamp>.png". The timestamp has one-second
        // resolution, so two runs within the same second overwrite the same file.
        String base = (original == null) ? "piped" : original + "-debug";
        String timestamp = DebugTimestampFormat.format(new Date());
        return String.format("%s-%s.%s", base, timestamp, extension);
    }

    /**
     * Send a dire warning that no QR code was detected.
     *
     * @param filename  the filename (if any)
     */
    public static void noQRCodeFound(String filename) {
        if (filename != null) {
            System.err.println(String.format("No QR was found in image %s", filename));
        } else {
            System.err.println("No QR was found in the image");
        } /* if */
        // This never returns; main relies on that after a failed decode.
        System.exit(ExitCode.NoQRFound);
    }

    /**
     * Tell the poor user how to use the program.
     *
     * @param normal  should the program exit with success (rather than a failure code)?
     */
    public static void usage(boolean normal) {
        System.err.println(String.format("Usage: java -jar %s [options] message file", ProgramName));
        // This never returns, whether called for help or for an error.
        System.exit(normal ? ExitCode.Success : ExitCode.IncorrectUsage);
    }
}
