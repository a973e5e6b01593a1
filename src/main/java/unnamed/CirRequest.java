package unnamed;

import java.util.Vector;

/**
 * One queued HTTP transaction. The url field holds either an http URL (fetched with GET) or the
 * payload that is POSTed to the alternate URL. It carries one or more transaction ids, each of
 * which can be cancelled, the account it belongs to and the name of the handler of its reply.
 */
public class CirRequest {
    private String url = "";
    private String alternateUrl;
    private String handlerName = "Protocol";
    private String type = "";
    private int community = -1;
    private String response;
    private Object[] params;
    private int flags;
    private String error;
    private long timestamp;
    private Vector headers = new Vector();
    private int[] ids;
    private boolean[] cancelled;
    private boolean[] dropResponse;

    public CirRequest(int requestId) {
        ids = new int[] {requestId};
        cancelled = new boolean[1];
        dropResponse = new boolean[1];
    }

    /** The content type of the WV-CSP requests. */
    public static String getDefaultHeader() {
        return Settings.getInstance().getString("XMLContentType", "application/vnd.wv.csp.xml");
    }

    public String getName() {
        return type + " " + ids[0];
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAlternateUrl() {
        return alternateUrl;
    }

    public void setAlternateUrl(String alternateUrl) {
        this.alternateUrl = alternateUrl;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getChannel() {
        return community;
    }

    public void setChannel(int community) {
        this.community = community;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Object getParams() {
        return params;
    }

    /** Keeps the parameters from index first on. */
    public void setParams(Object[] params, int first) {
        this.params = new Object[params.length - first];
        System.arraycopy(params, first, this.params, 0, this.params.length);
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void addHeader(String header) {
        headers.addElement(header);
    }

    public int getCount() {
        return ids.length;
    }

    public int getIdAt(int i) {
        return ids[i];
    }

    public void setCancelledAt(boolean flag, int i) {
        cancelled[i] = flag;
    }

    public void setDropResponseAt(boolean flag, int i) {
        dropResponse[i] = flag;
    }

    /** Whether the reply to the first transaction id is no longer wanted. */
    public boolean isCancelled() {
        return cancelled[0] && !dropResponse[0];
    }
}
