package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Acting on a message's text: an address is handed to the phone as it is; a bare e-mail address or web address gets its scheme. */
public class UrlActionTest {
    @Test
    public void messageTextBecomesAnAddress() {
        assertEquals("mailto:bob@example.com", UrlAction.toAddress("bob@example.com"));
        assertEquals("http://www.example.com/a", UrlAction.toAddress("www.example.com/a"));
        assertEquals("http://example.com/pictures/x.png", UrlAction.toAddress("http://example.com/pictures/x.png"));
    }
}
