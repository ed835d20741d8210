// Stand-in for the middleware's header check: it reads the app's BasicUser and TokenUser
// authorization headers and verifies their HMAC the way the operator's server does.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * A header is "Kind base64(part SPLITTER part ...);Secret signature", where the TokenUser form has
 * every '+' turned into '~'. The splitter and the signature come from the app's own
 * com.zalvomex.utils.Signature, looked up at run time on the test class path, so the protocol keys
 * are used from there and not written again here.
 */
final class Auth {

    private static final String SIGNATURE_CLASS = "com.zalvomex.utils.Signature";
    private static final String SECRET = ";Secret ";

    private Auth() {
    }

    /** {username, password, macAddress, deviceKind, timestamp}, or null when malformed or wrongly signed. */
    static String[] basicUser(String header) {
        return verify(header, "BasicUser ", 5, "generateSignature_UserBasicAuth");
    }

    /** {token, macAddress, timestamp, callUnique}, or null when malformed or wrongly signed. */
    static String[] tokenUser(String header) {
        return verify(header, "TokenUser ", 4, "generateSignature_UserTokenAuth");
    }

    private static String[] verify(String header, String kind, int count, String signer) {
        if (header == null) {
            return null;
        }
        String value = header.replace('~', '+');
        int secretAt = value.indexOf(SECRET);
        if (!value.startsWith(kind) || secretAt < 0) {
            return null;
        }
        try {
            Class<?> signature = Class.forName(SIGNATURE_CLASS);
            String splitter = (String) signature.getField("AUTH_SPLITTER").get(null);
            String payload = new String(Base64.getDecoder().decode(value.substring(kind.length(), secretAt)), StandardCharsets.UTF_8);
            String[] parts = payload.split(Pattern.quote(splitter), -1);
            if (parts.length != count) {
                return null;
            }
            Class<?>[] types = new Class<?>[count];
            Arrays.fill(types, String.class);
            Object expected = signature.getMethod(signer, types).invoke(null, (Object[]) parts);
            return expected.equals(value.substring(secretAt + SECRET.length())) ? parts : null;
        } catch (IllegalArgumentException | ReflectiveOperationException e) {
            return null;
        }
    }
}
