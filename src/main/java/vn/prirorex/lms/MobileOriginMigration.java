/*
 * Builds two self-invoking JavaScript snippets for a web page. collectScript gathers chosen
 * localStorage entries, by fixed key or key prefix, into a JSON string, or null on error.
 * restoreScript writes such rows back without replacing keys already present.
 */
package vn.prirorex.lms;

final class MobileOriginMigration {
    static String collectScript() {
        return "(()=>{try{const rows={};for(let i=0;i<localStorage.length;i++){const k=localStorage.key(i);"
                + "if(['prirorex-language-v1','prirorexMobileSharedDemo-account','prirorex-shared-demo-token-v1']."
                + "includes(k)||k.startsWith('prirorexMobileSharedDemo-account-child:')||"
                + "k.startsWith('prirorex-material-resume-v1:')||k.startsWith('prirorex-course-position-v1:')){"
                + "const v=localStorage.getItem(k);if(v!==null)rows[k]=v;}}"
                + "return JSON.stringify(rows);}catch(_){return null;}})()";
    }

    static String restoreScript(String rowsJson) {
        return "(()=>{try{const rows=JSON.parse(" + rowsJson + ");for(const [k,v] of Object.entries(rows)){"
                + "if(localStorage.getItem(k)===null)localStorage.setItem(k,v);}return true;}catch(_){return false;}})()";
    }
}
