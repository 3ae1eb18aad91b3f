package ro.dalvetec.xml.encoding;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens XML files with the encoding their byte order mark or XML declaration gives, UTF-8 otherwise.
 */
public class EncodingSupport {

  private static final EncodingSupport INSTANCE = new EncodingSupport();

  /**
   * The declaration must start at the first byte. For example, <?xml version="1.0"
   * encoding='windows-1250'?> yields windows-1250.
   */
  private static final Pattern DECLARED = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

  /**
   * @return The shared instance.
   */
  public static EncodingSupport getInstance() {
    return INSTANCE;
  }

  /**
   * Opens a reader on an XML file.
   *
   * @param file The file.
   * @return A reader positioned after any byte order mark.
   * @throws IOException If the file cannot be read.
   */
  public InputStreamReader createReader(File file) throws IOException {
    // When the file has neither a byte order mark nor a declaration, UTF-8 is used.
    return createReader(new FileInputStream(file), file.toURI().toString(), null, "UTF-8", null);
  }

  /**
   * Opens a reader on an XML stream.
   *
   * @param stream The stream.
   * @param systemId Where it is read from.
   * @param fallbackEncoding The encoding when neither a byte order mark nor a declaration gives one.
   * @return A reader positioned after any byte order mark.
   * @throws IOException If the stream cannot be read.
   */
  public InputStreamReader createReader(InputStream stream, String systemId, Object contentType,
      String fallbackEncoding, Object options) throws IOException {
    BufferedInputStream in = new BufferedInputStream(stream);
    // The mark limit equals the bytes read below, so reset returns to the start.
    in.mark(1024);
    // This blocks until 1024 bytes are read or the stream ends, so a shorter stream gives a
    // shorter head.
    byte[] head = in.readNBytes(1024);
    in.reset();
    String encoding = fallbackEncoding;
    if (head.length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
      // After reset, the skip drops exactly the mark's bytes from the start.
      in.skip(3);
    } else if (head.length >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
      encoding = "UTF-16BE";
      in.skip(2);
    } else if (head.length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
      encoding = "UTF-16LE";
      in.skip(2);
    } else {
      // ISO-8859-1 maps each byte to one char, so an ASCII declaration matches in any 8-bit
      // encoding. UTF-16 without a byte order mark does not match.
      Matcher m = DECLARED.matcher(new String(head, StandardCharsets.ISO_8859_1));
      if (m.find()) {
        encoding = m.group(1);
      }
    }
    // An unknown encoding name throws UnsupportedEncodingException, which is an IOException.
    return new InputStreamReader(in, encoding);
  }
}
