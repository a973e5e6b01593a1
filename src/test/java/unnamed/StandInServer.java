package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;

import wvserver.WvServer;

/** Tests on the stand-in server: the class's set-up starts it, it stops after the class; other users are driven by hand over HTTP. */
public abstract class StandInServer {
    static WvServer server;
    static String url;

    /** Starts the server with the users ("id:password[:first[:last[:mobile]]]", comma separated); sessions go to it without TCP. */
    static void start(String users) throws Exception {
        server = WvServer.start(0, users);
        url = "http://127.0.0.1:" + server.getPort() + "/wv";
        System.setProperty("serverURL", url);
        System.setProperty("cirTCPEnabled", "false");
    }

    /** Sessions poll every tenth of a second. */
    static void fastPolls() {
        System.setProperty("FastPollRate", "100");
        System.setProperty("NormalPollRate", "100");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** One primitive posted by hand (the server's shorthand); returns the reply. */
    static String post(String primitive, String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + (session == null ? "" : "?session=" + session)).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(primitive.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Logs the user in by hand; returns its session. */
    static String login(String user, String password) throws Exception {
        Matcher m = Pattern.compile("<SessionID>(\\w+)</SessionID>").matcher(post("<Login-Request><UserID>" + user
                + "</UserID><Password>" + password + "</Password></Login-Request>", null));
        assertTrue(m.find());
        return m.group(1);
    }

    /** The application on the home screen of account 0, where alice signs in; the caller waits for her. */
    /** Puts the users into alice's contact list on the server (a session of her own, by hand). */
    static void aliceHas(String... users) throws Exception {
        String nicks = "";
        for (String user : users) {
            nicks += "<NickName><Name>" + user + "</Name><UserID>" + user + "</UserID></NickName>";
        }
        post("<ListManage-Request><ContactList>wv:alice/~pep1.0_privatelist</ContactList><AddNickList>" + nicks
                + "</AddNickList></ListManage-Request>", login("alice", "secret"));
    }

    static void openAppAndLoginAlice() throws Exception {
        TestDevice.installWithApp();
        AppContext.setActiveId(0);
        AppContext.getInstance().showHome();
        AppContext.getStore(0).login("alice", "secret", 0, false);
    }

    /** The screen on top of account 0. */
    static Displayable2 top() {
        return AppContext.getScreen(0);
    }

    /** Polls as the session's user until a poll holds the text, and asserts that one did. */
    static void pollsUntil(String session, String text) throws Exception {
        String polled = "";
        for (int i = 0; i < 50 && polled.indexOf(text) == -1; i++) {
            Thread.sleep(100);
            polled += post("<Polling-Request/>", session);
        }
        assertTrue(polled, polled.indexOf(text) != -1);
    }
}
