package filters;

import org.apache.catalina.filters.CsrfPreventionFilter;

///
// CSRF prevention for the controller (enable.CSRF.prevention). The embedded web server maps it to /app with the
// init parameter "entryPoints" (the URLs reached without a nonce by GET); every other request to /app must carry
// the nonce that the responses add to the URLs they encode.
///

public class CsrfFilter extends CsrfPreventionFilter {
}
