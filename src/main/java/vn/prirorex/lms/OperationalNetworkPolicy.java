/*
 * Allow-list check for a network request, given its URL and HTTP method. allows refuses downloads
 * and oversized or malformed URLs, then parses with java.net.URI. It requires https on the default
 * port, with no user info or fragment, no encoded control characters and no empty or dot path
 * segments. Each known host then permits only specific paths and methods, and any other host is
 * refused.
 */
package vn.prirorex.lms;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

public final class OperationalNetworkPolicy {
    private static final String FUNCTIONS = "functions.demo-project.example";
    /**
     * Function names accepted at the FUNCTIONS host as a single path segment "/name", via POST or
     * OPTIONS.
     */
    private static final Set<String> READ_CALLABLES = Set.of(
            "adminOpsStats", "adminReport", "adminScheduleConflicts", "adminWork", "bulkMoveList",
            "bulkMovePreview", "catalogRefs", "certHistory", "certList", "classRosterPage", "classWorkStats",
            "enrollPreview", "gvMyClasses", "gvProgramMaterials", "sessionStandardRead", "sessionStudentPreview",
            "staffDirectory", "subSessionContext", "learnerMaterialList", "learnerMaterialLink",
            "learnerAssignmentList", "learnerAssignmentGet"
    );

    private OperationalNetworkPolicy() {}

    public static boolean allows(String rawUrl, String method, boolean recognizedDownload) {
        // Raw checks run before parsing: a true recognizedDownload, a length over 16,384
        // characters, a backslash, or any raw character 0x00–0x20 or 0x7f (spaces included)
        // refuses the URL.
        if (recognizedDownload || rawUrl == null || method == null || rawUrl.length() > 16_384
                || rawUrl.indexOf('\\') >= 0 || rawUrl.matches(".*[\\x00-\\x20\\x7f].*"))
            return false;
        try {
            URI url = new URI(rawUrl);
            if (!"https".equalsIgnoreCase(url.getScheme()) || url.getRawUserInfo() != null
                    || url.getRawFragment() != null || (url.getPort() != -1 && url.getPort() != 443)) return false;
            String host = url.getHost(), path = url.getRawPath();
            if (host == null || path == null || path.contains("//")
                    || path.toLowerCase(Locale.ROOT).matches(".*%(?:0[0-9a-f]|1[0-9a-f]|7f).*")) return false;
            // Any "." or ".." segment refuses the whole URL.
            for (String segment : path.split("/")) if (segment.equals(".") || segment.equals(".."))return false;
            boolean get = "GET".equalsIgnoreCase(method), post = "POST".equalsIgnoreCase(method);
            boolean readOnlyQuery = get || "OPTIONS".equalsIgnoreCase(method);
            if ("www.gstatic.com".equalsIgnoreCase(host))
                return get && path.matches("/firebasejs/12\\.19\\.0/firebase-[a-z-]+\\.js");
            if ("web.demo-project.example".equalsIgnoreCase(host))
                return get && "/__/firebase/init.json".equals(path);
            if ("identitytoolkit.googleapis.com".equalsIgnoreCase(host))
                return (post || "OPTIONS".equalsIgnoreCase(method))
                        && Set.of("/v1/accounts:signInWithPassword", "/v1/accounts:lookup").contains(path);
            if ("securetoken.googleapis.com".equalsIgnoreCase(host))
                return (post || "OPTIONS".equalsIgnoreCase(method)) && "/v1/token".equals(path);
            if ("firestore.googleapis.com".equalsIgnoreCase(host)) {
                // The listen channel accepts GET, OPTIONS and POST.
                if ("/google.firestore.v1.Firestore/Listen/channel".equals(path)) return readOnlyQuery || post;
                if (Set.of(
                        "/google.firestore.v1.Firestore/BatchGetDocuments",
                        "/google.firestore.v1.Firestore/RunQuery",
                        "/google.firestore.v1.Firestore/RunAggregationQuery"
                ).contains(path)) return post || "OPTIONS".equalsIgnoreCase(method);
                String root = "/v1/projects/demo-project/databases/(default)/documents";
                // Document paths under the database root are read-only:
                // ".../documents/courses/abc" passes with GET or OPTIONS and fails with POST or
                // PATCH.
                if (path.equals(root) || path.startsWith(root + "/")) return readOnlyQuery;
                if (path.equals(root + ":batchGet") || path.equals(root + ":runQuery")
                        || path.equals(root + ":runAggregationQuery")) return post || "OPTIONS".equalsIgnoreCase(method);
                return false;
            }
            if ("firebasestorage.googleapis.com".equalsIgnoreCase(host))
                return readOnlyQuery && path.startsWith("/v0/b/bucket.demo-project.example/o/");
            if (FUNCTIONS.equalsIgnoreCase(host)) {
                if ("/certificateFile".equals(path) || "/learnerWorkFile".equals(path))
                    return get || "OPTIONS".equalsIgnoreCase(method);
                // "/certList" by POST passes, but "/certList/x" fails, because "certList/x" is not
                // in READ_CALLABLES.
                return path.startsWith("/") && READ_CALLABLES.contains(path.substring(1))
                        && (post || "OPTIONS".equalsIgnoreCase(method));
            }
        } catch (Exception ignored) { return false; }
        // Reached only for hosts not listed above.
        return false;
    }
}
