/* Stand-in for the ad SDK's URL encoder (the SDK is not rebuilt): form-encodes in UTF-8. */
package b.a;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class a_2 {
    public static String a(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
