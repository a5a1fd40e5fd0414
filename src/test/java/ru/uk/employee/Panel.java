package ru.uk.employee;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

/**
 * Plays the panel server on loopback over TLS, with a certificate only the tests trust. Every
 * call must carry the signed-in session's bearer token and panel; the route answers from what it
 * was sent, and a path it does not know gets a JSON 404.
 */
final class Panel implements AutoCloseable {
    static final String TOKEN = "token-7", PANEL = "chief";
    interface Route { MockResponse answer(RecordedRequest request, JSONObject body) throws Exception; }

    final MockWebServer web = new MockWebServer();
    /** "METHOD /path" of each call, in order. */
    final List<String> calls = new CopyOnWriteArrayList<>();

    Panel(Route route) throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        web.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                calls.add(request.getMethod() + " " + request.getTarget());
                if (!("Bearer " + TOKEN).equals(request.getHeaders().get("Authorization")))
                    return json(401, "{\"message\":\"Войдите снова\",\"code\":\"auth_required\"}");
                if (!PANEL.equals(request.getHeaders().get("X-Work-Panel"))) return json(403, "{\"message\":\"Нет доступа\"}");
                try {
                    MockResponse answer = route.answer(request, request.getBodySize() > 0 ? new JSONObject(request.getBody().utf8()) : new JSONObject());
                    return answer != null ? answer : json(404, "{\"message\":\"Не найдено\",\"code\":\"not_found\"}");
                } catch (Exception broken) { return json(500, "{\"message\":\"" + broken + "\"}"); }
            }
        });
        web.start(InetAddress.getByName("localhost"), 0);
    }

    /** Saves a signed-in session on this server and returns it. */
    Session signIn(Context context) throws Exception {
        Session session = Session.read(context);
        session.server = "https://localhost:" + web.getPort(); session.token = TOKEN; session.panel = PANEL;
        session.employeeId = 7; session.name = "Иванов Пётр"; session.role = "chief"; session.save(context);
        return session;
    }

    static MockResponse json(int code, Object body) {
        return new MockResponse.Builder().code(code).setHeader("Content-Type", "application/json").body(body.toString()).build();
    }

    @Override public void close() { web.close(); }
}
