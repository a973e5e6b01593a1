package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job D7: the addresses handed to the phone (platformRequest) for the message actions. */
public class UrlActionTest {
    @Test
    public void messageTextBecomesAnAddress() {
        assertEquals("tel:5551234", UrlAction.toAddress("tel:5551234"));
        assertEquals("smsto:5551234", UrlAction.toAddress("smsto:5551234"));
        assertEquals("mmsto:5551234", UrlAction.toAddress("mmsto:5551234"));
        assertEquals("mailto:bob@example.com", UrlAction.toAddress("bob@example.com"));
        assertEquals("http://www.example.com/a", UrlAction.toAddress("www.example.com/a"));
        assertEquals("http://example.com/pictures/x.png", UrlAction.toAddress("http://example.com/pictures/x.png"));
    }
}
