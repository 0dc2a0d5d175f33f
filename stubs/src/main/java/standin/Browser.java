/* Plays the user's web browser for the hosts and tests: opens a page of the services stand-in, fills
   in its form and presses one of its buttons, following redirects (also to the local listener that
   waits for the sign-in answer). */
package standin;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Browser {
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
    private static final Pattern FORM = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\">");
    private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">");

    private Browser() {
    }

    /** Returns the text of the page the submitted form leads to. */
    public static String submit(String url, Map<String, String> fields, String button) throws IOException, InterruptedException {
        Map<String, String> values = new LinkedHashMap<>(fields);
        values.put("action", button);
        String page = post(URI.create(url), get(url), values);
        while (page.contains("onload=\"document.forms[0].submit()\"")) {
            page = post(URI.create(url), page, Map.of());
        }
        return page.replaceAll("<[^>]*>", " ").trim();
    }

    private static String get(String url) throws IOException, InterruptedException {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Posts the page's form with its hidden fields and the given ones. */
    private static String post(URI base, String page, Map<String, String> fields) throws IOException, InterruptedException {
        Matcher form = FORM.matcher(page);
        if (!form.find()) {
            throw new IOException("No form on the page: " + page);
        }
        StringBuilder body = new StringBuilder();
        for (Matcher hidden = HIDDEN.matcher(page); hidden.find(); ) {
            append(body, unescape(hidden.group(1)), unescape(hidden.group(2)));
        }
        fields.forEach((name, value) -> append(body, name, value));
        HttpRequest post = HttpRequest.newBuilder(base.resolve(unescape(form.group(1))))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return HTTP.send(post, HttpResponse.BodyHandlers.ofString()).body();
    }

    private static void append(StringBuilder body, String name, String value) {
        body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    private static String unescape(String text) {
        return text.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
