package vn.prirorex.lms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolicyTest {
    @Test public void externalLinksMustBeAbsoluteHttpsWithAHostAndNoUserInfo() {
        assertTrue(ExternalUrlPolicy.allows("https://learn.example/course"));
        assertFalse(ExternalUrlPolicy.allows("http://learn.example/course"));
        assertFalse(ExternalUrlPolicy.allows("/course"));
        assertFalse(ExternalUrlPolicy.allows("https:///course"));
        assertFalse(ExternalUrlPolicy.allows("https://user:secret@learn.example/"));
        assertFalse(ExternalUrlPolicy.allows("https://learn.example/a b"));
        assertFalse(ExternalUrlPolicy.allows(null));
    }

    @Test public void networkPolicyAllowsListedHostsPathsAndMethods() {
        String doc = "https://firestore.googleapis.com/v1/projects/demo-project/databases/(default)/documents";
        assertTrue(OperationalNetworkPolicy.allows("https://web.demo-project.example/__/firebase/init.json", "GET", false));
        assertTrue(OperationalNetworkPolicy.allows("https://identitytoolkit.googleapis.com/v1/accounts:lookup", "POST", false));
        assertFalse(OperationalNetworkPolicy.allows("https://identitytoolkit.googleapis.com/v1/accounts:lookup", "GET", false));
        assertTrue(OperationalNetworkPolicy.allows("https://securetoken.googleapis.com/v1/token", "OPTIONS", false));
        assertTrue(OperationalNetworkPolicy.allows("https://firestore.googleapis.com/google.firestore.v1.Firestore/Listen/channel?x=1", "POST", false));
        assertTrue(OperationalNetworkPolicy.allows("https://firestore.googleapis.com/google.firestore.v1.Firestore/RunQuery", "POST", false));
        assertTrue(OperationalNetworkPolicy.allows(doc + "/courses/c1", "GET", false));
        assertFalse(OperationalNetworkPolicy.allows(doc + "/courses/c1", "POST", false));
        assertTrue(OperationalNetworkPolicy.allows(doc + ":runQuery", "POST", false));
        assertFalse(OperationalNetworkPolicy.allows("https://firestore.googleapis.com/v1/other", "GET", false));
        assertTrue(OperationalNetworkPolicy.allows("https://firebasestorage.googleapis.com/v0/b/bucket.demo-project.example/o/a.pdf", "GET", false));
        assertTrue(OperationalNetworkPolicy.allows("https://functions.demo-project.example/certificateFile", "GET", false));
        assertTrue(OperationalNetworkPolicy.allows("https://functions.demo-project.example/certList", "POST", false));
        assertFalse(OperationalNetworkPolicy.allows("https://functions.demo-project.example/deleteUser", "POST", false));
        assertFalse(OperationalNetworkPolicy.allows("https://www.gstatic.com/firebasejs/12.19.0/firebase-app.js", "POST", false));
    }

    @Test public void networkPolicyRefusesMalformedAndAmbiguousUrls() {
        String ok = "https://functions.demo-project.example/certificateFile";
        assertFalse(OperationalNetworkPolicy.allows(ok, "GET", true));
        assertFalse(OperationalNetworkPolicy.allows(ok, null, false));
        assertFalse(OperationalNetworkPolicy.allows("http://functions.demo-project.example/certificateFile", "GET", false));
        assertFalse(OperationalNetworkPolicy.allows("https://functions.demo-project.example:8443/certificateFile", "GET", false));
        assertFalse(OperationalNetworkPolicy.allows("https://u@functions.demo-project.example/certificateFile", "GET", false));
        assertFalse(OperationalNetworkPolicy.allows(ok + "#top", "GET", false));
        assertFalse(OperationalNetworkPolicy.allows(ok + "\\x", "GET", false));
        assertFalse(OperationalNetworkPolicy.allows(ok + " x", "GET", false));
        assertFalse(OperationalNetworkPolicy.allows("https://firebasestorage.googleapis.com/v0/b/bucket.demo-project.example/o//a", "GET", false));
        assertFalse(OperationalNetworkPolicy.allows("https://firebasestorage.googleapis.com/v0/b/bucket.demo-project.example/o/%0a", "GET", false));
        assertFalse(OperationalNetworkPolicy.allows("https://firebasestorage.googleapis.com/v0/b/bucket.demo-project.example/o/../x", "GET", false));
        assertFalse(OperationalNetworkPolicy.allows("https://tracker.example/pixel.gif", "GET", false));
    }
}
